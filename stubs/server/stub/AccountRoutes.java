/*
 * Part of the stand-in server (see StubServer): stands in for the sign-in service the account SDK
 * (pay.sdk.Wyx) talks to, which cannot be had. It keeps the accounts registered with it:
 * - login.php act=prelogin / act=login: retcode, pcid, showpin, uid, gsid, reason; after a wrong
 *   password the next sign-in of that account asks for the image code (showpin "1", "4049" without
 *   a code, "2070" for a wrong one), served as a picture of its digits at /captcha/image?pcid=;
 * - sdksvc.php sdk_cmd=register (type "1" phone: hands out an SMS code, read by smsCode(phone);
 *   type "0" name/e-mail: the account at once), checkcaptcha, checktoken, getconfig:
 *   {"result":"succ","data":{...}}, failures {"result":"fail","data":{"code","message"}}.
 */
package stub;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountRoutes {
    static class Account {
        String uid, password, gsid = "";
        boolean needPin;
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    /** phone -> {password, code} of a phone registration waiting for its SMS code */
    private static final Map<String, String[]> PENDING = new HashMap<>();
    /** pcid -> the code of the image last served for it */
    private static final Map<String, String> PINS = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static int nextUid = 1000;

    /** The SMS code last sent to this phone, or null. */
    public static synchronized String smsCode(String phone) {
        String[] p = PENDING.get(phone);
        return p == null ? null : p[1];
    }

    /** The code of the captcha image last served for this pcid, or null. */
    public static synchronized String pin(String pcid) {
        return PINS.get(pcid);
    }

    static void register() {
        StubServer.on("act=prelogin", req -> StubServer.Reply.json(new JSONObject().put("retcode", "0")
                .put("pcid", UUID.randomUUID().toString())
                .put("showpin", account(req.get("su")) != null && account(req.get("su")).needPin ? "1" : "0")));
        StubServer.on("act=login", AccountRoutes::login);
        StubServer.on("/captcha/image", AccountRoutes::image);
        StubServer.on("sdk_cmd=register", req -> {
            String name = req.get("account");
            if (account(name) != null) {
                return fail("211001", "该帐号已被注册");
            }
            if ("1".equals(req.get("type"))) {
                synchronized (AccountRoutes.class) {
                    PENDING.put(name, new String[] {req.get("password"), String.format("%06d", RANDOM.nextInt(1000000))});
                }
                return succ(new JSONObject());
            }
            return created(name, req.get("password"));
        });
        StubServer.on("sdk_cmd=checkcaptcha", req -> {
            String phone = req.get("phone");
            String[] p;
            synchronized (AccountRoutes.class) {
                p = PENDING.get(phone);
                if (p == null || !p[1].equals(req.get("code"))) {
                    return fail("211002", "验证码错误");
                }
                PENDING.remove(phone);
            }
            return created(phone, p[0]);
        });
        StubServer.on("sdk_cmd=checktoken", req -> {
            synchronized (AccountRoutes.class) {
                for (Account a : ACCOUNTS.values()) {
                    if (a.uid.equals(req.get("uid")) && !a.gsid.isEmpty() && a.gsid.equals(req.get("token"))) {
                        return succ(new JSONObject().put("uid", a.uid).put("token", a.gsid));
                    }
                }
            }
            return fail("5_020", "登录信息已失效，请重新登录");
        });
        StubServer.on("sdk_cmd=getconfig", req -> succ(new JSONObject()
                .put("longnum_findpwback", "1069000123").put("mobile_findpwback_private", "4000000123")));
    }

    /** Whether uid and token are those of an account signed in with this service. */
    static synchronized boolean signedIn(String uid, String token) {
        for (Account a : ACCOUNTS.values()) {
            if (a.uid.equals(uid) && !a.gsid.isEmpty() && a.gsid.equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized Account account(String name) {
        return ACCOUNTS.get(name);
    }

    private static synchronized StubServer.Reply created(String name, String password) throws Exception {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.password = password;
        a.gsid = UUID.randomUUID().toString();
        ACCOUNTS.put(name, a);
        return succ(new JSONObject().put("userid", a.uid).put("gsid", a.gsid));
    }

    private static synchronized StubServer.Reply login(StubServer.Request req) throws Exception {
        Account a = ACCOUNTS.get(req.get("su"));
        if (a != null && a.needPin) {
            String pin = PINS.get(req.get("pcid"));
            if (req.get("door").isEmpty()) {
                return StubServer.Reply.json(new JSONObject().put("retcode", "4049").put("reason", "请输入验证码"));
            }
            PINS.remove(req.get("pcid"));
            if (pin == null || !pin.equals(req.get("door"))) {
                return StubServer.Reply.json(new JSONObject().put("retcode", "2070").put("reason", "验证码错误"));
            }
        }
        if (a == null || !a.password.equals(req.get("sp"))) {
            if (a != null) {
                a.needPin = true;
            }
            return StubServer.Reply.json(new JSONObject().put("retcode", "101").put("reason", "登录名或密码错误"));
        }
        a.needPin = false;
        a.gsid = UUID.randomUUID().toString();
        return StubServer.Reply.json(new JSONObject().put("retcode", "0").put("uid", a.uid).put("gsid", a.gsid));
    }

    /** A new code for the pcid, drawn as seven-segment digits. */
    private static StubServer.Reply image(StubServer.Request req) throws Exception {
        String pin = String.format("%04d", RANDOM.nextInt(10000));
        synchronized (AccountRoutes.class) {
            PINS.put(req.get("pcid"), pin);
        }
        // segments a-g of each digit as bits 0-6, and their rectangles x, y, w, h in a 12x20 cell
        int[] digits = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] seg = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 10, 2, 8}, {2, 18, 8, 2}, {0, 10, 2, 8}, {0, 2, 2, 8}, {2, 9, 8, 2}};
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < img.getWidth() * img.getHeight(); i++) {
            img.setRGB(i % 100, i / 100, 0xffffff);
        }
        for (int d = 0; d < 4; d++) {
            for (int s = 0; s < 7; s++) {
                if ((digits[pin.charAt(d) - '0'] >> s & 1) != 0) {
                    for (int y = 0; y < seg[s][3]; y++) {
                        for (int x = 0; x < seg[s][2]; x++) {
                            img.setRGB(14 + d * 20 + seg[s][0] + x, 10 + seg[s][1] + y, 0x203080);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StubServer.Reply r = new StubServer.Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    private static StubServer.Reply succ(JSONObject data) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("result", "succ").put("data", data));
    }

    private static StubServer.Reply fail(String code, String message) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("result", "fail")
                .put("data", new JSONObject().put("code", code).put("message", message)));
    }
}
