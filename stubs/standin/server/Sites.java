/*
 * Stand-in server (see StandInServer): the app's Site/* paths - sites and their hardware (NFC tag,
 * QR label, BLE beacon), site groups, patrol paths, the inspection-item catalogue and tutorials -
 * answering as SiteInfo, SiteGroupInfo, PathInfo, InspectionType/InspectionInfo and TutorialInfo
 * read them. Records: sites in SiteInfo's shape (inspections as InspectionInfo with department_id),
 * siteGroups {id, organization_id, name} (group 0 is the organisation's default group), paths
 * {id, organization_id, name, temporary, site_ids}, inspections in InspectionInfo's shape plus
 * "tutorial" (the tutorial's text; organisation 0 = offered to every organisation).
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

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
        // The item every new site starts with (the app reads it as inspection 1), offered to all.
        JSONObject basic = new JSONObject(true);
        basic.put("id", 1L);
        basic.put("organization_id", 0L);
        basic.put("name", "现场状况是否正常");
        basic.put("type", 1);
        basic.put("category_id", 1L);
        basic.put("category_name", "通用");
        basic.put("inspection_category_id", 1L);
        basic.put("tutorial_id", 0L);
        basic.put("options", new JSONArray());
        s.inspections.put(1L, basic);

        s.routes.put("Site/siteCount", call -> count(sitesOf(s, orgOf(s, call)).size()));
        s.routes.put("Site/pathCount", call -> {
            long orgId = orgOf(s, call);
            int n = 0;
            for (JSONObject path : s.paths.values()) {
                n += path.getLongValue("organization_id") == orgId ? 1 : 0;
            }
            return count(n);
        });
        s.routes.put("Site/groupList", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject group : groupsOf(s, orgOf(s, call)).values()) {
                JSONObject info = new JSONObject(true);
                info.putAll(group);
                info.put("count", ((JSONArray) group.get("sites")).size());
                info.remove("sites");
                list.add(info);
            }
            return list;
        });
        s.routes.put("Site/groupSiteList", call -> {
            String keyword = call.body.getString("keyword");
            JSONArray list = new JSONArray();
            for (JSONObject group : groupsOf(s, orgOf(s, call)).values()) {
                JSONArray sites = new JSONArray();
                for (Object site : (JSONArray) group.get("sites")) {
                    if (keyword == null || keyword.isEmpty() || ((JSONObject) site).getString("name").contains(keyword)) {
                        sites.add(siteInfo(s, (JSONObject) site));
                    }
                }
                if (!sites.isEmpty() || keyword == null || keyword.isEmpty()) {
                    group.put("sites", sites);
                    list.add(group);
                }
            }
            return list;
        });
        s.routes.put("Site/createGroup", call -> {
            long orgId = managedOrg(s, call);
            String name = call.str("name");
            for (JSONObject group : groupsOf(s, orgId).values()) {
                if (group.getString("name").equals(name)) {
                    throw new StandInServer.Fail(20, "分组名称已存在");
                }
            }
            JSONObject group = new JSONObject(true);
            group.put("id", s.newId());
            group.put("organization_id", orgId);
            group.put("name", name);
            s.siteGroups.put(group.getLong("id"), group);
            return group;
        });
        s.routes.put("Site/editGroup", call -> {
            group(s, managedOrg(s, call), call.num("group_id")).put("name", call.str("name"));
            return "";
        });
        s.routes.put("Site/deleteGroup", call -> {
            long orgId = managedOrg(s, call);
            JSONObject group = group(s, orgId, call.num("group_id"));
            for (JSONObject site : sitesOf(s, orgId)) {
                if (site.getLongValue("group_id") == group.getLongValue("id")) {
                    site.put("group_id", 0L);       // its sites fall back to the default group
                }
            }
            s.siteGroups.remove(group.getLong("id"));
            return "";
        });
        s.routes.put("Site/siteGroupManage", call -> {
            long orgId = managedOrg(s, call);
            long groupId = call.num("group_id");
            if (groupId != 0) {
                group(s, orgId, groupId);
            }
            for (Object id : call.body.getJSONArray("site_ids")) {
                site(s, orgId, Long.parseLong(id.toString())).put("group_id", groupId);
            }
            return "";
        });
        s.routes.put("Site/createSite", call -> {
            long orgId = managedOrg(s, call);
            JSONObject site = new JSONObject(true);
            site.put("id", s.newId());
            site.put("organization_id", orgId);
            site.put("order", 0);
            site.put("delete_time", 0L);
            fillSite(s, orgId, site, call);
            s.sites.put(site.getLong("id"), site);
            return siteInfo(s, site);
        });
        s.routes.put("Site/editSite", call -> {
            long orgId = managedOrg(s, call);
            JSONObject site = site(s, orgId, call.num("site_id"));
            fillSite(s, orgId, site, call);
            return siteInfo(s, site);
        });
        s.routes.put("Site/deleteSite", call -> {
            long orgId = managedOrg(s, call);
            JSONObject site = site(s, orgId, call.num("site_id"));
            site.put("delete_time", System.currentTimeMillis() / 1000);
            for (JSONObject path : s.paths.values()) {
                path.getJSONArray("site_ids").remove(site.getLong("id"));
            }
            return "";
        });
        s.routes.put("Site/siteInfo", call -> siteInfo(s, site(s, orgOf(s, call), call.num("site_id"))));
        s.routes.put("Site/labelStatus", call -> hardwareStatus(s, call, "label_serial_number"));
        s.routes.put("Site/qrcodeStatus", call -> hardwareStatus(s, call, "qrcode_serial_number"));
        s.routes.put("Site/bluetoothStatus", call -> hardwareStatus(s, call, "bluetooth_serial_number"));
        s.routes.put("Site/trialQrcodeSerialNumber", call -> {
            orgOf(s, call);
            // Serials of fresh QR labels, as the app's scanner reads them (.../data_version/1/qrcode/<serial>).
            JSONArray list = new JSONArray();
            for (int i = 0; i < 5; i++) {
                list.add(s.domain() + "data_version/1/qrcode/" + Long.toHexString(s.newId() * 7919 + s.random.nextInt(7919)));
            }
            return list;
        });

        s.routes.put("Site/pathList", call -> paths(s, call, false));
        s.routes.put("Site/pathSiteList", call -> paths(s, call, true));
        s.routes.put("Site/pathInfo", call -> pathInfo(s, path(s, orgOf(s, call), call.num("path_id")), true));
        s.routes.put("Site/createPath", call -> {
            long orgId = managedOrg(s, call);
            JSONObject path = new JSONObject(true);
            path.put("id", s.newId());
            path.put("organization_id", orgId);
            path.put("temporary", 0);
            fillPath(s, orgId, path, call);
            s.paths.put(path.getLong("id"), path);
            return pathInfo(s, path, true);
        });
        s.routes.put("Site/editPath", call -> {
            long orgId = managedOrg(s, call);
            JSONObject path = path(s, orgId, call.num("path_id"));
            fillPath(s, orgId, path, call);
            return pathInfo(s, path, true);
        });
        s.routes.put("Site/deletePath", call -> {
            s.paths.remove(path(s, managedOrg(s, call), call.num("path_id")).getLong("id"));
            return "";
        });

        // Inspection categories an organisation made (organisation 0: offered to all, "通用" holds item 1).
        Map<Long, JSONObject> categories = new LinkedHashMap<>();
        JSONObject common = new JSONObject(true);
        common.put("id", 1L);
        common.put("organization_id", 0L);
        common.put("name", "通用");
        categories.put(1L, common);
        s.routes.put("Site/createInspectionCategory", call -> {
            long orgId = managedOrg(s, call);
            String name = call.str("name");
            for (JSONObject category : categories.values()) {
                if (category.getLongValue("organization_id") == orgId && category.getString("name").equals(name)) {
                    throw new StandInServer.Fail(31, "分类已存在");
                }
            }
            JSONObject category = new JSONObject(true);
            category.put("id", s.newId());
            category.put("organization_id", orgId);
            category.put("name", name);
            categories.put(category.getLong("id"), category);
            return category;
        });
        s.routes.put("Site/categoryInspectionOptionList", call -> {
            long orgId = orgOf(s, call);
            String keyword = call.body.getString("keyword");
            Map<Long, JSONObject> types = new LinkedHashMap<>();
            JSONArray list = new JSONArray();
            boolean system = !Integer.valueOf(0).equals(call.body.getInteger("include_system"));
            for (JSONObject category : categories.values()) {
                long owner = category.getLongValue("organization_id");
                if ((keyword == null || keyword.isEmpty()) && (owner == orgId || owner == 0 && system)) {
                    JSONObject type = new JSONObject(true);
                    type.putAll(category);
                    type.put("inspections", new JSONArray());
                    types.put(type.getLong("id"), type);
                    list.add(type);
                }
            }
            for (JSONObject item : s.inspections.values()) {
                long owner = item.getLongValue("organization_id");
                if ((owner == orgId || owner == 0) && (keyword == null || item.getString("name").contains(keyword))) {
                    JSONObject type = types.get(item.getLongValue("category_id"));
                    if (type == null) {
                        type = new JSONObject(true);
                        type.put("id", item.getLongValue("category_id"));
                        type.put("name", item.getString("category_name"));
                        type.put("inspections", new JSONArray());
                        types.put(type.getLong("id"), type);
                        list.add(type);
                    }
                    type.getJSONArray("inspections").add(inspectionInfo(item));
                }
            }
            return list;
        });
        s.routes.put("Site/createInspection", call -> {
            long orgId = managedOrg(s, call);
            JSONObject item = new JSONObject(true);
            item.put("id", s.newId());
            item.put("organization_id", orgId);
            item.put("category_id", 0L);
            item.put("category_name", "自定义");
            item.put("inspection_category_id", 0L);
            item.put("tutorial_id", s.newId());
            fillInspection(item, call);
            s.inspections.put(item.getLong("id"), item);
            return "";
        });
        s.routes.put("Site/editInspection", call -> {
            fillInspection(inspection(s, managedOrg(s, call), call.num("inspection_id")), call);
            return "";
        });
        s.routes.put("Site/deleteInspection", call -> {
            s.inspections.remove(inspection(s, managedOrg(s, call), call.num("inspection_id")).getLong("id"));
            return "";
        });
        s.routes.put("Site/tutorialInfo", call -> {
            long orgId = orgOf(s, call);
            long tutorialId = call.num("tutorial_id");
            for (JSONObject item : s.inspections.values()) {
                long owner = item.getLongValue("organization_id");
                if (tutorialId != 0 && item.getLongValue("tutorial_id") == tutorialId && (owner == orgId || owner == 0)) {
                    JSONObject tutorial = new JSONObject(true);
                    tutorial.put("id", tutorialId);
                    tutorial.put("content", item.getString("tutorial"));
                    return tutorial;
                }
            }
            throw new StandInServer.Fail(21, "教程不存在");
        });
        s.routes.put("Site/siteInspectionOptionList", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject site : sitesOf(s, orgOf(s, call))) {
                list.add(siteInfo(s, site));
            }
            return list;
        });
    }

    // --- the caller's organisation and what it may change ---

    private static long orgOf(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        long orgId = call.num("current_organization_id");
        if (Organizations.memberOf(s, call.user, orgId) == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return orgId;
    }

    /** Sites, groups, paths and items are changed by the roles the app lets do it (5, 6, 8). */
    private static long managedOrg(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        long orgId = orgOf(s, call);
        long role = Organizations.memberOf(s, call.user, orgId).getLongValue("role_id");
        if (role != 5 && role != 6 && role != 8) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        return orgId;
    }

    private static JSONObject count(int n) {
        JSONObject data = new JSONObject();
        data.put("count", String.valueOf(n));
        return data;
    }

    // --- sites ---

    static java.util.List<JSONObject> sitesOf(StandInServer s, long orgId) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject site : s.sites.values()) {
            if (site.getLongValue("organization_id") == orgId && site.getLongValue("delete_time") == 0) {
                list.add(site);
            }
        }
        return list;
    }

    private static JSONObject site(StandInServer s, long orgId, long siteId) throws StandInServer.Fail {
        JSONObject site = s.sites.get(siteId);
        if (site == null || site.getLongValue("organization_id") != orgId || site.getLongValue("delete_time") != 0) {
            throw new StandInServer.Fail(22, "点位不存在");
        }
        return site;
    }

    /** The site as SiteInfo reads it: its group's name and its items as they stand now. */
    static JSONObject siteInfo(StandInServer s, JSONObject site) {
        JSONObject info = new JSONObject(true);
        info.putAll(site);
        JSONObject group = s.siteGroups.get(site.getLongValue("group_id"));
        info.put("group_name", group == null ? "默认分组" : group.getString("name"));
        JSONArray inspections = new JSONArray();
        for (Object linked : site.containsKey("inspections") ? site.getJSONArray("inspections") : new JSONArray()) {
            JSONObject item = s.inspections.get(((JSONObject) linked).getLongValue("id"));
            if (item != null) {
                JSONObject copy = inspectionInfo(item);
                copy.put("department_id", ((JSONObject) linked).getLongValue("department_id"));
                copy.put("department_name", ((JSONObject) linked).getString("department_name"));
                inspections.add(copy);
            }
        }
        info.put("inspections", inspections);
        return info;
    }

    private static void fillSite(StandInServer s, long orgId, JSONObject site, StandInServer.Call call) throws StandInServer.Fail {
        String name = call.str("name");
        String[] serials = {"label_serial_number", "qrcode_serial_number", "bluetooth_serial_number"};
        boolean any = false;
        for (String key : serials) {
            String serial = call.body.getString(key);
            serial = serial == null ? "" : serial;
            if (!serial.isEmpty()) {
                any = true;
                for (JSONObject other : s.sites.values()) {
                    if (other != site && other.getLongValue("delete_time") == 0 && serial.equals(other.getString(key))) {
                        throw new StandInServer.Fail(23, "该硬件已绑定其它点位");
                    }
                }
            }
            site.put(key, serial);
        }
        if (!any) {
            throw new StandInServer.Fail(24, "请至少绑定一种巡查硬件");
        }
        long groupId = call.num("group_id");
        if (groupId != 0) {
            group(s, orgId, groupId);
        }
        JSONArray inspections = new JSONArray();
        JSONArray sent = call.body.getJSONArray("inspections");
        for (Object item : sent == null ? new JSONArray() : sent) {
            long inspectionId = ((JSONObject) item).getLongValue("inspection_id");
            long departmentId = ((JSONObject) item).getLongValue("department_id");
            JSONObject department = s.departments.get(departmentId);
            JSONObject inspection = s.inspections.get(inspectionId);
            if (department == null || department.getLongValue("organization_id") != orgId || inspection == null) {
                throw new StandInServer.Fail(25, "巡查内容或部门不存在");
            }
            JSONObject linked = new JSONObject(true);
            linked.put("id", inspectionId);
            linked.put("name", inspection.getString("name"));
            linked.put("department_id", departmentId);
            linked.put("department_name", department.getString("name"));
            inspections.add(linked);
        }
        if (inspections.isEmpty()) {
            throw new StandInServer.Fail(26, "请至少添加一项巡查内容");
        }
        site.put("name", name);
        site.put("remark", call.body.getString("remark") == null ? "" : call.body.getString("remark"));
        site.put("address", call.body.getString("address") == null ? "" : call.body.getString("address"));
        site.put("longitude", call.body.getDoubleValue("longitude"));
        site.put("latitude", call.body.getDoubleValue("latitude"));
        site.put("group_id", groupId);
        site.put("inspections", inspections);
    }

    /** -1 no serial, 0 not bound, 1 bound to a site of this organisation, 2 bound elsewhere. */
    private static JSONObject hardwareStatus(StandInServer s, StandInServer.Call call, String key) throws StandInServer.Fail {
        long orgId = orgOf(s, call);
        String serial = call.body.getString(key);
        int status = serial == null || serial.isEmpty() ? -1 : 0;
        for (JSONObject site : s.sites.values()) {
            if (status == 0 && site.getLongValue("delete_time") == 0 && serial.equals(site.getString(key))) {
                status = site.getLongValue("organization_id") == orgId ? 1 : 2;
            }
        }
        JSONObject data = new JSONObject();
        data.put("status", status);
        return data;
    }

    // --- groups: the default group (id 0) and the organisation's own, each with its sites ---

    private static Map<Long, JSONObject> groupsOf(StandInServer s, long orgId) {
        Map<Long, JSONObject> groups = new LinkedHashMap<>();
        JSONObject fallback = new JSONObject(true);
        fallback.put("id", 0L);
        fallback.put("organization_id", orgId);
        fallback.put("name", "默认分组");
        groups.put(0L, fallback);
        for (JSONObject group : s.siteGroups.values()) {
            if (group.getLongValue("organization_id") == orgId) {
                JSONObject copy = new JSONObject(true);
                copy.putAll(group);
                groups.put(group.getLong("id"), copy);
            }
        }
        for (JSONObject group : groups.values()) {
            group.put("sites", new JSONArray());
        }
        for (JSONObject site : sitesOf(s, orgId)) {
            JSONObject group = groups.get(site.getLongValue("group_id"));
            (group == null ? fallback : group).getJSONArray("sites").add(site);
        }
        return groups;
    }

    private static JSONObject group(StandInServer s, long orgId, long groupId) throws StandInServer.Fail {
        JSONObject group = s.siteGroups.get(groupId);
        if (group == null || group.getLongValue("organization_id") != orgId) {
            throw new StandInServer.Fail(27, "分组不存在");
        }
        return group;
    }

    // --- paths: an ordered list of the organisation's sites ---

    private static JSONObject path(StandInServer s, long orgId, long pathId) throws StandInServer.Fail {
        JSONObject path = s.paths.get(pathId);
        if (path == null || path.getLongValue("organization_id") != orgId) {
            throw new StandInServer.Fail(28, "线路不存在");
        }
        return path;
    }

    private static void fillPath(StandInServer s, long orgId, JSONObject path, StandInServer.Call call) throws StandInServer.Fail {
        String name = call.str("name");
        JSONArray siteIds = new JSONArray();
        JSONArray sent = call.body.getJSONArray("site_ids");
        for (Object id : sent == null ? new JSONArray() : sent) {
            siteIds.add(site(s, orgId, Long.parseLong(id.toString())).getLong("id"));
        }
        if (siteIds.isEmpty()) {
            throw new StandInServer.Fail(29, "请至少选择一个点位");
        }
        path.put("name", name);
        path.put("site_ids", siteIds);
    }

    private static JSONObject pathInfo(StandInServer s, JSONObject path, boolean withSites) {
        JSONObject info = new JSONObject(true);
        info.put("id", path.getLong("id"));
        info.put("name", path.getString("name"));
        info.put("temporary", path.getIntValue("temporary"));
        JSONArray sites = new JSONArray();
        JSONArray ids = path.getJSONArray("site_ids");
        for (int i = 0; withSites && i < ids.size(); i++) {
            JSONObject site = siteInfo(s, s.sites.get(ids.getLong(i)));
            site.put("order", i + 1);
            sites.add(site);
        }
        info.put("sites", sites);
        return info;
    }

    private static JSONArray paths(StandInServer s, StandInServer.Call call, boolean withSites) throws StandInServer.Fail {
        long orgId = orgOf(s, call);
        String keyword = call.body.getString("keyword");
        JSONArray list = new JSONArray();
        for (JSONObject path : s.paths.values()) {
            if (path.getLongValue("organization_id") == orgId
                    && (keyword == null || path.getString("name").contains(keyword))) {
                list.add(pathInfo(s, path, withSites));
            }
        }
        // one page holds them all (the envelope says there is no next page)
        return call.num("page") > 1 ? new JSONArray() : list;
    }

    // --- inspection items ---

    private static JSONObject inspection(StandInServer s, long orgId, long inspectionId) throws StandInServer.Fail {
        JSONObject item = s.inspections.get(inspectionId);
        if (item == null || item.getLongValue("organization_id") != orgId) {
            throw new StandInServer.Fail(30, "巡查内容不存在或不可修改");
        }
        return item;
    }

    private static JSONObject inspectionInfo(JSONObject item) {
        JSONObject info = new JSONObject(true);
        info.putAll(item);
        info.remove("tutorial");
        return info;
    }

    private static void fillInspection(JSONObject item, StandInServer.Call call) throws StandInServer.Fail {
        String name = call.str("name");
        int type = (int) call.num("type");
        JSONArray options = new JSONArray();
        JSONArray sent = call.body.getJSONArray("options");
        for (Object sentOption : sent == null ? new JSONArray() : sent) {
            JSONObject option = new JSONObject(true);
            option.put("id", options.size() + 1);
            option.put("description", ((JSONObject) sentOption).getString("description"));
            option.put("normal", ((JSONObject) sentOption).getIntValue("normal"));
            option.put("default_selected", 0);
            options.add(option);
        }
        if ((type == 2 || type == 3) && options.size() < 2) {
            throw new StandInServer.Fail(31, "选择题至少需要两个选项");
        }
        item.put("name", name);
        item.put("type", type);
        item.put("options", options);
        item.put("tutorial", call.body.getString("tutorial") == null ? "" : call.body.getString("tutorial"));
    }
}
