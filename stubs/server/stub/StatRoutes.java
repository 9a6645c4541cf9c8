/*
 * Part of the stand-in server (see StubServer): the statistics upload (cmd=log and cmd=elog, a
 * zlib-deflated log, DES-encrypted when encrypt=1) and the web tab's page (nav.php), whose "param"
 * is the device record RSA-encrypted with the app's public key; the stand-in holds the private key
 * (stubs/data/rsa_private.key) and reads it back.
 */
package stub;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class StatRoutes {
    /** The key the app encrypts its uploads with. */
    static final String DES_KEY = "YOUR_DES_KEY";
    /** Log lines received, by cmd ("log" or "elog"), oldest first. */
    static final List<String> LOG = new ArrayList<>();
    static final List<String> ERRORS = new ArrayList<>();

    static void register() {
        StubServer.on("cmd=log", req -> keep(req, LOG));
        StubServer.on("cmd=elog", req -> keep(req, ERRORS));
        StubServer.on("/nav.php", req -> {
            String device = decrypt(req.get("param"));
            String[] fields = device.split("\\|", -1);
            String html = "<html><body><h1>活动</h1><p>设备 " + fields[0] + "，版本 " + fields[5] + "</p></body></html>";
            StubServer.Reply r = StubServer.Reply.json(html);
            r.type = "text/html; charset=utf-8";
            return r;
        });
    }

    static StubServer.Reply keep(StubServer.Request req, List<String> into) throws Exception {
        byte[] body = req.body;
        if ("1".equals(req.get("encrypt"))) {
            Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            body = des.doFinal(body);
        }
        String text;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(body))) {
            text = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
        }
        synchronized (StatRoutes.class) {
            for (String line : text.split("\r\n")) {
                if (!line.isEmpty()) {
                    into.add(line);
                }
            }
        }
        return StubServer.Reply.json(new JSONObject().put("success", true));
    }

    /** The device record inside a nav.php param. */
    public static String decrypt(String base64) throws Exception {
        byte[] keyBytes;
        try (InputStream in = StatRoutes.class.getResourceAsStream("/rsa_private.key")) {
            keyBytes = Base64.getMimeDecoder().decode(StubServer.readAll(in));
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getDecoder().decode(base64);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 128) {
            out.write(rsa.doFinal(data, i, Math.min(128, data.length - i)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }

    public static synchronized List<String> errors() {
        return new ArrayList<>(ERRORS);
    }
}
