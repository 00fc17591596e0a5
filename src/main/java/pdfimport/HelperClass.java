/*
 * Checks whether a device ID has a valid SHA1withDSA signature, read from a file, under a fixed
 * DSA public key built from four decimal constants. The constructor gets the DSA key factory that
 * the verification method needs. The hex helper is not on that path.
 */
package pdfimport;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelperClass {

    /**
     * Null if no DSA key factory is available; verification then throws inside its try block and
     * returns false.
     */
    KeyFactory keyFactory;
    /**
     * Replaced by the path passed to the verification method whenever that path is non-empty.
     */
    protected String signPath = "lib/";
    /**
     * The y, p, q and g constants are parsed as decimal BigIntegers into the DSAPublicKeySpec used
     * for every check.
     */
    static final String paramY = "161524486973368068105674802086858715317412822377542848832322370432768834194027292439204135720075075266808267986857933132223344891460014722844191581714433960867615750139784596907332468101926283965160375221984876229493688887181020250853037044299528985173468585875991843406674523703012281022362944521898455269093";
    static final String paramP = "178011905478542266528237562450159990145232156369120674273274450314442865788737020770612695252123463079567156784778466449970650770920727857050009668388144034129745221171818506047231150039301079959358067395348717066319802262019714966524135060945913707594956514672855690606794135837542707371727429551343320695239";
    static final String paramQ = "864205495604807476120572616017955259175325408501";
    static final String paramG = "174068207532402095185811980123523436538604490794561350978495831040599953488455823147851597408940950725307797094915759492368300574252438761037084473467180148876118103083043754985190983472601550494691329488083395492313850000361646482644608492304078721818959999056496097769368017749273708962006689187956744210730";

    public HelperClass() {
        try {
            keyFactory = KeyFactory.getInstance("DSA");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(HelperClass.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //gibt byte (8bit) als in hex-Form zurueck
    public String toHexString(byte b) {
        // Maps the signed byte onto 0 to 255. For b = -1, masking gives 127, and adding 128 gives
        // 255, printed as FF.
        int value = (b & 0x7F) + (b < 0 ? 128 : 0);
        // Pads one-digit values so each result has two characters, e.g. 10 becomes 0A.
        String ret = (value < 16 ? "0" : "");
        ret += Integer.toHexString(value).toUpperCase();
        return ret;
    }

    /**
     * Returns true only when the file's signature verifies against the ID's bytes. An empty path,
     * a caught exception or a mismatch all give false.
     */
    public boolean isDeviceIDVerificationTrue(String devID, String sigExternPath) {
        boolean isDevKnown = false;

        // An empty path skips verification and leaves signPath unchanged.
        if (!sigExternPath.equals("")) {
            this.signPath = sigExternPath;
            try {
                //Schluessel generieren
                KeySpec publicKeySpec = new DSAPublicKeySpec(
                        new BigInteger(paramY),
                        new BigInteger(paramP),
                        new BigInteger(paramQ),
                        new BigInteger(paramG)
                );
                //Erzeugen
                PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

                Signature signature = Signature.getInstance("SHA1withDSA");
                signature.initVerify(publicKey);

                System.out.println("Sig-Pfad: " + this.signPath);

                // Uses the platform default charset, so the bytes checked for the same ID can
                // differ between platforms.
                signature.update(devID.getBytes());

                FileInputStream signFile = new FileInputStream(this.signPath);
                byte[] buffer = new byte[1024];
                // A single read of at most 1024 bytes, so a longer signature is cut off. An empty
                // file returns -1, which makes the array allocation throw and the method return
                // false.
                int length = signFile.read(buffer);
                signFile.close();
                byte[] signBytes = new byte[length];
                System.arraycopy(buffer, 0, signBytes, 0, length);

                // Malformed signature bytes make verify throw, and the catch below turns that into
                // false.
                isDevKnown = signature.verify(signBytes);
                System.out.println("verification result: " + isDevKnown);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isDevKnown;
    }
}
