/*
 * Wraps building and encoding so that any exception gives null instead of propagating. toDerBytes
 * builds the object and passes it to encodeDer.
 */
package crypto;

import da.b_2;

import x9.d_2;

public abstract class DerEncoder {
    public static byte[] toDerBytes(da.a_2 inputASN, d_2 inputProvider) {
        try {
            return encodeDer(new b_2(inputASN, inputProvider));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodeDer(b_2 tbsCertGen) {
        try {
            return tbsCertGen.n("DER");
        } catch (Exception e) {
            return null;
        }
    }
}
