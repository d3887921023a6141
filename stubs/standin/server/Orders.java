/*
 * Stand-in server (see StandInServer): the purchase side as the app's Order/* calls read it. The
 * stand-in holds a price list, partners' invitation codes (added by a test or a try) and the orders
 * the app places, priced from that list. Billing is not rebuilt: nothing here ever pays an order
 * (pay_status stays 1 unless a test sets it), trial codes are always refused like a licence server,
 * and an organisation's service_expire stays as it is.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Orders {

    /** Goods as OrgServiceInfo.convertGoodsInfo reads them: id, name, price, function_id (all in stock). */
    private static final Object[][] GOODS = {
            {401L, "普通按点服务", 0.1, null}, {402L, "标准年服务", 0.08, null},
            {411L, "推送按点服务", 0.2, null}, {412L, "高级年服务", 0.15, null},
            {301L, "NFC标签", 5.0, null}, {302L, "蓝牙信标", 30.0, null}, {303L, "NFC读卡器", 200.0, null},
            {501L, "设备报警", 0.05, 5L}};

    private Orders() {
    }

    static void register(StandInServer s) {
        s.routes.put("Order/organizationStatus", call -> serviceInfo(s, call, orgOf(s, call).getJSONObject("partner")));
        s.routes.put("Order/invitationInfo", call -> {
            JSONObject partner = s.invitations.get(call.str("invitation_code"));
            if (partner == null) {
                throw new StandInServer.Fail(31, "邀请码无效");
            }
            return serviceInfo(s, call, partner);
        });
        s.routes.put("Order/hardwareInfo", call -> orgOf(s, call));
        s.routes.put("Order/moduleFunctionList", call -> {
            JSONArray modules = new JSONArray();
            JSONObject module = new JSONObject(true);
            module.put("id", 1);
            module.put("name", "功能模块");
            JSONArray functions = new JSONArray();
            for (Object[] goods : GOODS) {
                if (goods[3] != null) {
                    JSONObject function = new JSONObject(true);
                    function.put("id", goods[3]);
                    function.put("name", goods[1]);
                    functions.add(function);
                }
            }
            module.put("functions", functions);
            modules.add(module);
            return modules;
        });
        s.routes.put("Order/deploy", call -> place(s, call, 0));
        s.routes.put("Order/renewal", call -> place(s, call, 1));
        s.routes.put("Order/extend", call -> place(s, call, 2));
        s.routes.put("Order/hardware", call -> place(s, call, 0));
        s.routes.put("Order/unpaidOrderCount", call -> {
            int count = 0;
            for (JSONObject order : s.orders.values()) {
                count += order.getLongValue("organization_id") == orgOf(s, call).getLongValue("id")
                        && order.getIntValue("status") == 1 ? 1 : 0;
            }
            JSONObject data = new JSONObject();
            data.put("count", count);
            return data;
        });
        s.routes.put("Order/orderList", call -> {
            JSONArray statuses = call.body.getJSONArray("status");
            JSONArray list = new JSONArray();
            for (JSONObject order : s.orders.values()) {
                if (order.getLongValue("organization_id") == orgOf(s, call).getLongValue("id")
                        && (statuses == null || statuses.isEmpty() || statuses.contains(order.getIntValue("status")))) {
                    list.add(0, order);
                }
            }
            return call.num("page") > 1 ? new JSONArray() : list;
        });
        s.routes.put("Order/orderInfo", call -> order(s, call));
        s.routes.put("Order/orderEdit", call -> {
            JSONObject order = order(s, call);
            for (String key : new String[]{"recipient", "mobile", "province_number", "city_number",
                    "district_number", "address", "remark", "invoice"}) {
                if (call.body.containsKey(key)) {
                    order.put(key, call.body.get(key));
                }
            }
            return order;
        });
        s.routes.put("Order/close", call -> {
            JSONObject order = order(s, call);
            if (order.getIntValue("status") != 1) {
                throw new StandInServer.Fail(32, "订单不能关闭");
            }
            order.put("status", 0);
            return "";
        });
        s.routes.put("Order/payWechat", call -> {
            JSONObject order = unpaid(s, call);
            JSONObject req = new JSONObject(true);
            req.put("partnerid", "standin");
            req.put("prepayid", "wx" + order.getString("order_serial_number"));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", Long.toHexString(s.random.nextLong()));
            req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.put("sign", StandInServer.md5(req.toJSONString()));
            return req;
        });
        s.routes.put("Order/payAlipay", call -> {
            JSONObject order = unpaid(s, call);
            return "out_trade_no=" + order.getString("order_serial_number") + "&total_amount=" + order.getDoubleValue("total");
        });
        s.routes.put("Order/payStatus", call -> {
            JSONObject data = new JSONObject();
            data.put("pay_status", order(s, call).getIntValue("status"));
            return data;
        });
        s.routes.put("Order/trialInfo", call -> {
            throw new StandInServer.Fail(33, "试用码无效");
        });
        s.routes.put("Order/trial", call -> {
            throw new StandInServer.Fail(33, "试用码无效");
        });
    }

    private static JSONObject orgOf(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject org = s.organizations.get(call.num("current_organization_id"));
        if (org == null || Organizations.memberOf(s, call.user, org.getLongValue("id")) == null) {
            throw new StandInServer.Fail(6, "机构不存在");
        }
        return org;
    }

    private static JSONObject serviceInfo(StandInServer s, StandInServer.Call call, JSONObject partner) throws StandInServer.Fail {
        JSONObject org = orgOf(s, call);
        JSONObject info = new JSONObject(true);
        info.put("partner", partner);
        info.put("service_expire", org.getLongValue("service_expire"));
        info.put("service_plan", org.getLongValue("service_plan"));
        info.put("site_limit", org.getIntValue("site_limit"));
        JSONArray goodsList = new JSONArray();
        for (Object[] goods : GOODS) {
            goodsList.add(goods(goods));
        }
        info.put("goods_list", goodsList);
        return info;
    }

    private static JSONObject goods(Object[] goods) {
        JSONObject info = new JSONObject(true);
        info.put("id", goods[0]);
        info.put("name", goods[1]);
        info.put("price", goods[2]);
        info.put("function_id", goods[3]);
        info.put("inventory", 1000);
        return info;
    }

    /** A new unpaid order of the caller's organisation, priced from the list. */
    private static JSONObject place(StandInServer s, StandInServer.Call call, int type) throws StandInServer.Fail {
        JSONObject org = orgOf(s, call);
        JSONArray items = new JSONArray();
        double total = 0;
        JSONArray wanted = call.body.getJSONArray("goods_list");
        for (int i = 0; wanted != null && i < wanted.size(); i++) {
            JSONObject line = wanted.getJSONObject(i);
            for (Object[] goods : GOODS) {
                if (goods[0].equals(line.getLong("goods_id"))) {
                    JSONObject item = goods(goods);
                    item.put("amount", line.getDoubleValue("amount"));
                    item.put("amount_2", line.getDoubleValue("amount_2"));
                    item.put("subtotal", (double) goods[2] * item.getDoubleValue("amount") * item.getDoubleValue("amount_2"));
                    total += item.getDoubleValue("subtotal");
                    items.add(item);
                }
            }
        }
        if (items.isEmpty()) {
            throw new StandInServer.Fail(34, "请选择商品");
        }
        JSONObject partner = s.invitations.get(call.body.getString("invitation_code"));
        if (partner != null) {
            org.put("partner", partner);
        }
        long id = s.newId();
        JSONObject order = new JSONObject(true);
        order.put("id", id);
        order.put("organization_id", org.getLongValue("id"));
        order.put("order_serial_number", String.format("%d%06d", System.currentTimeMillis() / 1000, id));
        order.put("title", items.getJSONObject(0).getString("name"));
        order.put("type", type);
        order.put("status", 1);
        order.put("total", total);
        order.put("original_total", total);
        order.put("create_time", System.currentTimeMillis() / 1000);
        for (String key : new String[]{"recipient", "mobile", "address", "remark", "province_name", "city_name", "district_name"}) {
            order.put(key, call.body.getString(key) == null ? "" : call.body.getString(key));
        }
        for (String key : new String[]{"province_number", "city_number", "district_number", "invoice"}) {
            order.put(key, call.body.get(key));
        }
        order.put("items", items);
        order.put("partner", org.getJSONObject("partner"));
        s.orders.put(id, order);
        return order;
    }

    private static JSONObject order(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        long orgId = orgOf(s, call).getLongValue("id");
        String serial = call.str("order_serial_number");
        for (JSONObject order : s.orders.values()) {
            if (order.getString("order_serial_number").equals(serial) && order.getLongValue("organization_id") == orgId) {
                return order;
            }
        }
        throw new StandInServer.Fail(35, "订单不存在");
    }

    private static JSONObject unpaid(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject order = order(s, call);
        if (order.getIntValue("status") != 1) {
            throw new StandInServer.Fail(36, "订单不是待支付状态");
        }
        return order;
    }
}
