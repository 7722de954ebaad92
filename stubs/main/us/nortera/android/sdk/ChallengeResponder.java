/*
 * STAND-IN. The die maker's derivation of the key response from the developer key and the die's
 * challenge can't be had, so this plain stand-in mixes the challenge into the key instead. No die
 * accepts what it makes: the key check stays in force.
 */
package us.nortera.android.sdk;

class ChallengeResponder {

    private ChallengeResponder() {
    }

    /**
     * @return eight bytes (as ints), each key byte mixed with one byte of the challenge
     */
    static int[] computeResponse(int[] key, int challenge) {
        int[] response = new int[8];
        for (int i = 0; i < response.length; i++) {
            response[i] = (key[i] ^ (challenge >>> (8 * (i % 4)))) & 0xFF;
        }
        return response;
    }
}
