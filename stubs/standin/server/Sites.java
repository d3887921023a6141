/*
 * Stand-in server (see StandInServer): paths of the app's Sites area.
 */
package standin.server;

final class Sites {

    private Sites() {
    }

    static void register(StandInServer s) {
        // A site (not deleted) by the NFC label or QR code a scan read, in any organisation.
        java.util.function.Function<StandInServer.Call, com.alibaba.fastjson.JSONObject> byCode = call -> {
            for (com.alibaba.fastjson.JSONObject site : s.sites.values()) {
                for (String key : new String[]{"label_serial_number", "qrcode_serial_number"}) {
                    String code = call.body.getString(key);
                    if (code != null && !code.isEmpty() && code.equals(site.getString(key)) && site.getLongValue("delete_time") == 0) {
                        return site;
                    }
                }
            }
            return null;
        };
        // The site a scanned code is bound to, for a member of the site's own organisation.
        s.routes.put("Site/siteInfoByCode", call -> {
            com.alibaba.fastjson.JSONObject site = byCode.apply(call);
            if (site == null || Organizations.memberOf(s, call.user, site.getLongValue("organization_id")) == null
                    || site.getLongValue("organization_id") != call.num("current_organization_id")) {
                throw new StandInServer.Fail(22, "点位不存在");
            }
            com.alibaba.fastjson.JSONObject info = new com.alibaba.fastjson.JSONObject(true);
            info.putAll(site);
            com.alibaba.fastjson.JSONObject group = s.siteGroups.get(site.getLongValue("group_id"));
            info.put("group_name", group == null ? "默认分组" : group.getString("name"));
            return info;
        });
        // A site bound in another organisation, shown with its patrol records (newest first) to whoever scans it.
        s.routes.put("Site/siteLogsByCode", call -> {
            com.alibaba.fastjson.JSONObject site = byCode.apply(call);
            if (site == null) {
                throw new StandInServer.Fail(22, "点位不存在");
            }
            java.util.List<com.alibaba.fastjson.JSONObject> logs = new java.util.ArrayList<>();
            for (com.alibaba.fastjson.JSONObject log : s.siteLogs.values()) {
                if (log.getLongValue("site_id") == site.getLongValue("id") && log.getLongValue("patrol_stamp") > 0) {
                    com.alibaba.fastjson.JSONObject row = new com.alibaba.fastjson.JSONObject(true);
                    row.putAll(log);
                    com.alibaba.fastjson.JSONObject member = s.members.get(log.getLongValue("patrol_member_id"));
                    com.alibaba.fastjson.JSONObject user = member == null ? null : s.users.get(member.getLongValue("user_id"));
                    if (user != null) {
                        row.put("patrol_user_name", user.getString("name"));
                        row.put("patrol_user_avatar", user.getString("avatar"));
                    }
                    logs.add(row);
                }
            }
            logs.sort((x, y) -> Long.compare(y.getLongValue("patrol_stamp"), x.getLongValue("patrol_stamp")));
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject(true);
            data.put("site", site);
            data.put("site_logs", logs);
            return data;
        });
    }
}
