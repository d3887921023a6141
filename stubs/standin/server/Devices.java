/*
 * Stand-in server (see StandInServer): paths of the app's Devices area (Alarm/*): the alarm hardware an
 * organisation registers, its state and its log. The hardware itself is not rebuilt: what it reports
 * (state 2 = alarm, 4 = expired, with alarm_stamp) lands on the device record in `devices`; closing an
 * alarm from the app is logged as a type-1 entry with the member who closed it.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Devices {

    private Devices() {
    }

    static void register(StandInServer s) {
        // the kinds of hardware the service sells (the organisation record counts them by these kinds)
        Map<Long, JSONObject> categories = new LinkedHashMap<>();
        for (String name : new String[]{"振动报警器", "定位追踪器", "烟雾报警器"}) {
            JSONObject category = new JSONObject(true);
            category.put("id", (long) categories.size() + 1);
            category.put("name", name);
            categories.put(category.getLong("id"), category);
        }
        Map<Long, List<JSONObject>> logs = new LinkedHashMap<>();

        s.routes.put("Alarm/alarmCategoryList", call -> {
            orgOf(s, call, false);
            String keyword = call.body.getString("keyword");
            JSONArray list = new JSONArray();
            for (JSONObject category : categories.values()) {
                if (keyword == null || category.getString("name").contains(keyword)) {
                    list.add(category);
                }
            }
            return list;
        });
        s.routes.put("Alarm/alarmList", call -> {
            long orgId = orgOf(s, call, false);
            String keyword = call.body.getString("keyword");
            long typeId = call.num("type_id");
            JSONArray list = new JSONArray();
            if (call.num("page") > 1) {
                return list;
            }
            for (JSONObject device : s.devices.values()) {
                if (device.getLongValue("organization_id") != orgId || device.getLongValue("delete_time") > 0) {
                    continue;
                }
                if (typeId > 0 && device.getJSONObject("alarm_category").getLongValue("id") != typeId) {
                    continue;
                }
                if (keyword != null && !keyword.isEmpty() && !device.getString("name").contains(keyword)
                        && !device.getString("serial_number").contains(keyword)
                        && !device.getString("address_remark").contains(keyword)) {
                    continue;
                }
                list.add(device);
            }
            return list;
        });
        s.routes.put("Alarm/createAlarm", call -> {
            long orgId = orgOf(s, call, true);
            JSONObject category = categories.get(call.num("alarm_category_id"));
            if (category == null) {
                throw new StandInServer.Fail(31, "设备类型不存在");
            }
            String serial = call.str("serial_number");
            for (JSONObject device : s.devices.values()) {
                if (device.getLongValue("delete_time") == 0 && serial.equals(device.getString("serial_number"))) {
                    throw new StandInServer.Fail(32, "该设备已添加");
                }
            }
            JSONObject device = new JSONObject(true);
            device.put("id", s.newId());
            device.put("organization_id", orgId);
            device.put("alarm_category", category);
            device.put("serial_number", serial);
            device.put("state", 1);
            device.put("alarm_stamp", 0);
            device.put("delete_time", 0);
            device.put("create_time", System.currentTimeMillis() / 1000);
            fill(s, device, call, orgId);
            s.devices.put(device.getLong("id"), device);
            logs.put(device.getLong("id"), new ArrayList<>());
            return device;
        });
        s.routes.put("Alarm/editAlarm", call -> {
            long orgId = orgOf(s, call, true);
            JSONObject device = deviceOf(s, orgId, call.num("alarm_id"));
            device.put("serial_number", call.str("serial_number"));
            fill(s, device, call, orgId);
            return device;
        });
        s.routes.put("Alarm/deleteAlarm", call -> {
            long orgId = orgOf(s, call, true);
            deviceOf(s, orgId, call.num("id")).put("delete_time", System.currentTimeMillis() / 1000);
            return "";
        });
        s.routes.put("Alarm/alarmInfo", call -> deviceOf(s, orgOf(s, call, false), call.num("id")));
        // closing an alarm: the device goes back to the given state and the log keeps who closed it
        s.routes.put("Alarm/resetState", call -> {
            long orgId = orgOf(s, call, true);
            JSONObject device = deviceOf(s, orgId, call.num("alarm_id"));
            int state = (int) call.num("state");
            device.put("state", state);
            JSONObject log = new JSONObject(true);
            log.put("id", s.newId());
            log.put("type", 1);
            log.put("state", state);
            log.put("create_time", System.currentTimeMillis() / 1000);
            log.put("create_member", Accounts.memberInfo(s, Organizations.memberOf(s, call.user, orgId)));
            log.put("sensor_logs", new JSONArray());
            logs.computeIfAbsent(device.getLong("id"), id -> new ArrayList<>()).add(0, log);
            return "";
        });
        s.routes.put("Alarm/alarmLogList", call -> {
            JSONObject device = deviceOf(s, orgOf(s, call, false), call.num("alarm_id"));
            JSONArray list = new JSONArray();
            if (call.num("page") <= 1) {
                list.addAll(logs.getOrDefault(device.getLong("id"), new ArrayList<>()));
            }
            return list;
        });
    }

    /** The caller's current organisation; changes are for its managers (roles 5, 8 and 6) only. */
    private static long orgOf(StandInServer s, StandInServer.Call call, boolean manage) throws StandInServer.Fail {
        long orgId = call.num("current_organization_id");
        JSONObject member = Organizations.memberOf(s, call.user, orgId);
        if (member == null) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        long role = member.getLongValue("role_id");
        if (manage && role != 5 && role != 8 && role != 6) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        return orgId;
    }

    private static JSONObject deviceOf(StandInServer s, long orgId, long id) throws StandInServer.Fail {
        JSONObject device = s.devices.get(id);
        if (device == null || device.getLongValue("organization_id") != orgId) {
            throw new StandInServer.Fail(33, "设备不存在");
        }
        return device;
    }

    /** The fields the add and edit screens send. */
    private static void fill(StandInServer s, JSONObject device, StandInServer.Call call, long orgId) throws StandInServer.Fail {
        device.put("name", call.str("name"));
        device.put("address", call.str("address"));
        device.put("address_remark", call.str("address_remark"));
        device.put("longitude", call.body.getDoubleValue("longitude"));
        device.put("latitude", call.body.getDoubleValue("latitude"));
        JSONArray members = new JSONArray();
        JSONArray ids = call.body.getJSONArray("in_charge_member_ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject member = s.members.get(ids.getLong(i));
            if (member == null || member.getLongValue("organization_id") != orgId) {
                throw new StandInServer.Fail(34, "成员不存在");
            }
            members.add(Accounts.memberInfo(s, member));
        }
        device.put("in_charge_members", members);
    }
}
