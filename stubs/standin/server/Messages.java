/*
 * Stand-in server (see StandInServer): paths of the app's Messages area. A message is a record in
 * s.messages in the shape MsgInfo reads (id, type, module, code, title, content, info, create_time,
 * create_member_name, read_stamp) plus the member it is for (member_id); other areas make one with
 * add(..) when something happens the app shows as a message. A record with announcement = 1 is the
 * notice every user sees (NoticeInfo: id, title, content). The global configuration is the
 * key/value list the order entry reads (activity, public_price).
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Messages {

    /** Messages a list page holds. */
    static final int PAGE_SIZE = 20;

    private Messages() {
    }

    static void register(StandInServer s) {
        JSONArray config = new JSONArray();
        config.add(entry("activity", "0"));
        config.add(entry("public_price", "1"));

        s.routes.put("Message/messageList", call -> {
            long memberId = member(s, call).getLongValue("id");
            long type = call.num("type");
            JSONArray read = call.body.getJSONArray("read");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject message : s.messages.values()) {
                // without a read filter (the older message list) read and unread come together
                if (message.getLongValue("member_id") == memberId && (type == 0 || message.getIntValue("type") == type)
                        && (read == null || read.contains(message.getLongValue("read_stamp") > 0 ? 1 : 0))) {
                    list.add(0, message);                // newest first
                }
            }
            int page = Math.max(1, (int) call.num("page"));
            int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
            return StandInServer.array(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
        });
        s.routes.put("Message/unreadMessageCount", call -> {
            long memberId = member(s, call).getLongValue("id");
            int count = 0;
            for (JSONObject message : s.messages.values()) {
                if (message.getLongValue("member_id") == memberId && message.getLongValue("read_stamp") == 0) {
                    count++;
                }
            }
            JSONObject data = new JSONObject();
            data.put("count", count);
            return data;
        });
        s.routes.put("Message/read", call -> {
            JSONObject message = s.messages.get(call.num("message_id"));
            if (message == null || message.getLongValue("member_id") != member(s, call).getLongValue("id")) {
                throw new StandInServer.Fail(31, "消息不存在");
            }
            if (message.getLongValue("read_stamp") == 0) {
                message.put("read_stamp", System.currentTimeMillis() / 1000);
            }
            return "";
        });
        s.routes.put("Message/readAll", call -> {
            long memberId = member(s, call).getLongValue("id");
            long type = call.num("type");
            for (JSONObject message : s.messages.values()) {
                if (message.getLongValue("member_id") == memberId && (type == 0 || message.getIntValue("type") == type)
                        && message.getLongValue("read_stamp") == 0) {
                    message.put("read_stamp", System.currentTimeMillis() / 1000);
                }
            }
            return "";
        });
        s.routes.put("Message/announcement", call -> {
            JSONObject notice = null;
            for (JSONObject message : s.messages.values()) {
                if (message.getIntValue("announcement") == 1) {
                    notice = new JSONObject(true);
                    notice.put("id", message.getLongValue("id"));
                    notice.put("title", message.getString("title"));
                    notice.put("content", message.getString("content"));
                }
            }
            return notice;
        });
        s.routes.put("Configuration/globalConfig", call -> config.toJSONString());
    }

    /** Makes a message for a member, as the app's MsgInfo reads it; info is the target's ids. */
    static JSONObject add(StandInServer s, long memberId, int type, String module, int code, String title,
                          String content, JSONObject info, String fromName) {
        JSONObject message = new JSONObject(true);
        message.put("id", s.newId());
        message.put("member_id", memberId);
        message.put("type", type);
        message.put("module", module);
        message.put("code", code);
        message.put("title", title);
        message.put("content", content);
        message.put("info", info == null ? "{}" : info.toJSONString());
        message.put("create_member_name", fromName);
        message.put("create_time", System.currentTimeMillis() / 1000);
        message.put("read_stamp", 0);
        s.messages.put(message.getLong("id"), message);
        return message;
    }

    /** The caller's membership in the organisation it is working in. */
    private static JSONObject member(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = Organizations.memberOf(s, call.user, call.num("current_organization_id"));
        if (member == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return member;
    }

    private static JSONObject entry(String key, String value) {
        JSONObject entry = new JSONObject(true);
        entry.put("key", key);
        entry.put("value", value);
        return entry;
    }
}
