package stubs;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the prop-upload service behind POST /PostToGet/proxy, as app/ui/PropUploadScreen
 * and app/ui/PropValidator use it: the body is a URL (UTF-8, not encoded) of one of
 *   .../GetAreaList.asp                      -> "0|n+1|全部|area1|...|"   (the client drops the third token)
 *   .../GetServerList.asp?area=A             -> "0|n|server1|...|"
 *   .../ValiProp.asp?GameArea=A&GameGroup=S&gameAccount=X&Amount=N&SendType=MS|JY&IsUTF8=111
 *                                            -> "0|result|message|"
 * The client splits the text on '|'. ValiProp results:
 * 0 accepted; 3 unknown area/server or account; 2 the account's three uploads for today are used.
 */
final class PropServer {
    private static final Map<String, List<String>> AREAS = new LinkedHashMap<>();

    static {
        AREAS.put("华东区", List.of("东海", "金陵"));
        AREAS.put("华北区", List.of("燕山", "太行"));
    }

    /** Uploads per account and day. */
    private final Map<String, Integer> uploads = new HashMap<>();

    synchronized byte[] handle(byte[] body) {
        String url = new String(body, StandardCharsets.UTF_8).trim();
        Map<String, String> q = query(url);
        StringBuilder reply = new StringBuilder("0|");
        if (url.contains("GetAreaList")) {
            reply.append(AREAS.size() + 1).append("|全部|");
            for (String area : AREAS.keySet()) reply.append(area).append('|');
        } else if (url.contains("GetServerList")) {
            List<String> servers = AREAS.getOrDefault(q.getOrDefault("area", ""), List.of());
            reply.append(servers.size()).append('|');
            for (String s : servers) reply.append(s).append('|');
        } else if (url.contains("ValiProp")) {
            reply.append(validate(q));
        } else {
            reply.append("1|未知请求|");
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String validate(Map<String, String> q) {
        List<String> servers = AREAS.get(q.getOrDefault("GameArea", ""));
        String account = q.getOrDefault("gameAccount", "");
        if (servers == null || !servers.contains(q.getOrDefault("GameGroup", "")) || account.isEmpty()) {
            return "3|帐号或服务器不存在|";
        }
        String key = LocalDate.now() + "/" + account;
        int done = uploads.getOrDefault(key, 0);
        if (done >= 3) return "2|今天已上传三次|";
        uploads.put(key, done + 1);
        return "0|上传成功|";
    }

    private static Map<String, String> query(String url) {
        Map<String, String> q = new HashMap<>();
        int mark = url.indexOf('?');
        if (mark < 0) return q;
        for (String pair : url.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return q;
    }
}
