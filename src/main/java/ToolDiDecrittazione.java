/*
 * Reads a protected upgrade file and hands its plaintext back as a line reader, which
 * HIDGUI.readFileHex uses when cripto is non-zero. The file is three chunks, each a 4-byte
 * big-endian length followed by that many bytes. upload reads them in order with loadChunk and
 * readRawInt, checks a SHA1withDSA signature over the encrypted bytes against the embedded public
 * key, decrypts with DES/ECB/PKCS5Padding, and wraps the plaintext with exportData. writeRawInt
 * and writeData produce the same chunk layout. main runs upload on its own and prints the first
 * line.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.swing.JFileChooser;

public class ToolDiDecrittazione {

//	---------------------------------------------------------------------------------------------++//
//	                                 PROGETTO DI DECIFRATURA                                        //
//	---------------------------------------------------------------------------------------------+//
//
//	Upload del file, verifica della firma e decifratura
//
// Gli algoritmi usati sono:
//
//		SignatureVerify	-> public key DSA
//
//		Decryption	-> DES
//
// Il file contiene 3 chunks: signature, public key, encrypted data

    private static final String UPGRADE_FILE_REQUESTER_TITLE = "Select file for Head update";

    /**
     * Gives upload a single checked type for chunk-loading and crypto failures, carrying either a
     * message or the wrapped cause. Inside this class the name hides java.lang.SecurityException,
     * which is why references are written out in full.
     */
    static public class SecurityException extends Exception {
        private static final long serialVersionUID = 964967765397738323L;
        public SecurityException(String s) {
            super(s);
        }
        public SecurityException(Exception e) {
            super(e);
        }
    }


//	---------------------------------------------------------------------------------------------++//
//	                                     0. fixedInformation                                        //
//	---------------------------------------------------------------------------------------------+//

    final private static String UPGRADE_CIPHER_KEY = "Upg4Key7";    // DEVE COMBACIARE CON QUELLO PRESENTE NEL PROTECTOR PRG
    /**
     * upload decodes this Base64 text into an X.509 key spec. Only files signed with the matching
     * private key pass verification, so replacing it rejects every file signed under the current
     * key.
     */
    final private static String UPGRADE_PUBLIC_KEY = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAS0RCk76fpQUZEmtqWD8x3BNZZutAEEDKkJ1+dNwJ1+FF3hSLnQhWYVLE8bAaA/a4wGtB89dl5bym1wozl3EgGAlTXIVACM4EuBIMyTpfinwUYWD1Lf6vaNq3d6pUKLopwCjU/zGZABxFBqUyqIMKozY8D00xkqC+J9L8/Zs+zRs=";    // chiave pubblica DSA del PROTECTOR PRG (X.509, Base64): la firma si verifica solo con questa
    
    

//	---------------------------------------------------------------------------------------------++//
//	                                      1. exportData                                             //
//	---------------------------------------------------------------------------------------------+//


    protected static int unmarshalRawInt(byte[] buff) {
        // Assembles a big-endian int. The 0x0ff masks stop sign extension, so the bytes 00 00 01
        // F4 give 500 rather than letting F4 count as -12.
        return ((buff[0] & 0x0ff) << 24) | ((buff[1] & 0x0ff)
                << 16) | ((buff[2] & 0x0ff) << 8) | (buff[3] & 0x0ff);
    }

    protected static int readRawInt(InputStream is) throws IOException {
        byte[] buff = new byte[4];
        // A single read must return exactly 4 bytes. A short read or end of stream (-1) throws
        // instead of decoding partial data.
        int rd = is.read(buff);
        if (rd != 4)
            throw new IOException("cannot read 4 bytes as int");
        return unmarshalRawInt(buff);
    }

    protected static void writeRawInt(OutputStream os, int n) throws IOException {
        byte[] buff = new byte[4];
        // Fills the buffer from the last byte, shifting right 8 bits each time, so 500 is written
        // as 00 00 01 F4, the inverse of unmarshalRawInt.
        buff[3] = (byte) n;
        n >>= 8;
        buff[2] = (byte) n;
        n >>= 8;
        buff[1] = (byte) n;
        n >>= 8;
        buff[0] = (byte) n;
        os.write(buff);
        os.flush();
    }

    protected static void writeData(OutputStream os, byte[] data)
            throws IOException {
        // The length prefix goes out before the bytes, giving exactly the chunk layout that
        // loadChunk reads back.
        writeRawInt(os, data.length);
        os.write(data, 0, data.length);
        os.flush();
    }

    protected static void writeData(OutputStream os, String data)
            throws IOException {
        // getBytes uses the platform default charset, so the chunk length counts encoded bytes,
        // not characters.
        writeData(os, data.getBytes());
    }


// prepara il file in modo tale da essere letto riga per riga da hidgui  in JAVA
    public static BufferedReader exportData(byte[] data) throws IOException
    {
        // With no charset given, InputStreamReader decodes using the platform default, and
        // readFileHex then consumes the text line by line.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
    }

//	---------------------------------------------------------------------------------------------++//
//	                                 2. fileRequester && loadChunk                                  //
//	---------------------------------------------------------------------------------------------+//

    protected static File fileRequester(String title) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        // Any result other than approval, such as cancel or error, yields null, and main passes
        // that result straight to upload.
        int sel = fc.showOpenDialog(null);
        switch (sel) {
            case JFileChooser.APPROVE_OPTION: {
                return fc.getSelectedFile();
            }
            default:
                return null;
        }
    }

    protected static byte[] loadChunk(InputStream is, String name)
            throws IOException {
        // The chunk length comes from the 4-byte prefix. A value of 1,000,000 or more is refused
        // before allocating. A negative value passes the bound, and new byte[] then throws
        // NegativeArraySizeException, which upload wraps like the IOExceptions.
        int len = readRawInt(is);
        // safety stop at 1MB
        if (len < 1000000) {
            byte[] r = new byte[len];
            System.out.println("loading " + name + " chunk ("
                    + len + " bytes)...");
            // The whole chunk must arrive in one read. Any shorter count throws, so a truncated
            // file fails here.
            int rd = is.read(r);
            if (rd != len)
                throw new IOException(MessageFormat.format(
                        "cannot read chunk data block of {0} bytes", Integer
                .toString(len)));
            return r;
        }
        throw new IOException(MessageFormat.format(
                "cannot read chunk data block of {0} bytes", Integer
        .toString(len)));
    }

//	---------------------------------------------------------------------------------------------++//
//	                                   	 3. upload                                       //
//	---------------------------------------------------------------------------------------------+//
//
// verifica firma, decifra -> export return buffer reader
    protected static BufferedReader upload(File f)
            throws ToolDiDecrittazione.SecurityException, IOException {

        // open stream to file
        InputStream is = new FileInputStream(f);
        // expect data from stream in the following format
        // - signature of (encrypted data)
        // - public key (encoded)
        // - encrypted data
        try {
            // 1. load chunks from stream
            byte[]   signature;
            byte[]   encPubKey;
            byte[]   encdata;
            try {
                // Chunk order is fixed: signature, public key, encrypted data. Any failure while
                // reading is rethrown as SecurityException, so callers see one exception type.
                signature = loadChunk(is, "signature");
                encPubKey = loadChunk(is, "public key");
                encdata   = loadChunk(is, "encrypted data");
            }
            catch (Exception e) {
                throw new ToolDiDecrittazione.SecurityException(e);
            }

            // 2. verify signature
            X509EncodedKeySpec 			pubKeySpec 	= new X509EncodedKeySpec(Base64.getDecoder().decode(UPGRADE_PUBLIC_KEY));
            KeyFactory 					keyFactory 	= KeyFactory.getInstance("DSA");
            PublicKey 					pubKey 		= keyFactory.generatePublic(pubKeySpec);
            Signature 					sig 		= Signature.getInstance("SHA1withDSA");
            sig.initVerify(pubKey);
            // The signature covers the ciphertext, so altered encrypted data is rejected before
            // any decryption is attempted.
            sig.update(encdata);
            //verifico la firma con il prg di protezione
            if (!sig.verify(signature))
                throw new ToolDiDecrittazione.SecurityException(MessageFormat.format("upgrade file {0} has invalid signature", f.getPath()));
            System.out.println("signature of upgrade file " + f.getName() + " has been successfully verified");
   
            // 3. decrypt data
            DESKeySpec keySpec = new DESKeySpec(UPGRADE_CIPHER_KEY.getBytes());
            SecretKeyFactory     	desKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey            	key         = desKeyFactory.generateSecret(keySpec);
            Cipher                 	c           = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            // doFinal strips the PKCS5 padding. With the wrong key or corrupted data the padding
            // usually fails to check out, and BadPaddingException is wrapped below.
            byte[] decdata = c.doFinal(encdata);
		System.out.println("uploading decrypted file");
		calculateCRC(decdata,0,decdata.length);   // solo per check
        // The reader works over an in-memory copy of the plaintext, so closing the file stream in
        // finally does not affect it.
        BufferedReader rd =  exportData(decdata);
        System.out.println("upload done");
		return  rd;
		}
        //
        catch (InvalidKeyException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (InvalidKeySpecException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (SignatureException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (NoSuchPaddingException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (IllegalBlockSizeException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        catch (BadPaddingException e) {
            throw new ToolDiDecrittazione.SecurityException(e);
        }
        //
        finally {
            // Runs on every exit, including each wrapped exception, so the file handle opened
            // above is released.
            is.close();
        }
    }

//	---------------------------------------------------------------------------------------------++//
//	                                4. calculateCRC                                               //
//	---------------------------------------------------------------------------------------------+//

// somma dei byte limitata a 24 bit
    protected static int calculateCRC(byte[] buff, int pos, int len) {
        // Adds each byte as unsigned 0 to 255 and keeps 24 bits after each step. For example, FF
        // then 02 gives 0x101. pos plus len must stay inside buff.
        int r = 0;
        for (int i = 0; i < len; i++) {
            r += (buff[pos + i] & 0x0ff);
            r &= 0x0FFFFFF;
        }
        return r;
    }

public static void main(String[] args) {
 	try {
		// With no argument the user picks the file in a dialog. The first plaintext line printed
		// is the UPG version that readFileHex checks.
		File fsource = (args.length > 0) ? new File(args[0]) : fileRequester(UPGRADE_FILE_REQUESTER_TITLE);
		BufferedReader br=ToolDiDecrittazione.upload(fsource);
		String Hex_UPGvers = br.readLine();
    	System.out.println("debug->UPGvers: " + Hex_UPGvers);
		// Exits explicitly on success so threads started by the Swing file dialog do not keep the
		// JVM running. On failure the handler prints the message and main returns.
		System.exit(0);
	}
	catch (Exception e) { // gestisce le eccezioni
		  	System.out.println(MessageFormat.format("program interrupted due to fatal exception: {0}", e.getMessage()));
 		}

 }
}
