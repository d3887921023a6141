/*
 * Holds an order with its serial number, type and status codes, totals, creation time, a delivery
 * address split into numbered province, city and district parts, the goods bought, logistics and
 * installation goods, a partner and an invoice. Equality uses id only.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderInfo implements Serializable {

    public long id;
    public String title = "";
    public String order_serial_number = "";
    public int type; // 0-购买，1-续费，2-升级，3-商户创建，4-邀请人购买，5-邀请人续费，6-退款，7-消息升级
    public int status;
    /**
     * total and original_total are doubles, so sums of prices can carry binary rounding error.
     */
    public double total;
    public double original_total;
    public long create_time;   // 后台控制，秒

    public String recipient = "";
    public String mobile = "";
    public long province_number;
    public String province_name = "";
    public long city_number;
    public String city_name = "";
    public long district_number;
    public String district_name = "";
    public String address = "";
    public String remark = "";
    public ArrayList<GoodsInfo> items = new ArrayList<>();
    public GoodsInfo logistics;
    public GoodsInfo installation;
    /**
     * partner starts as an empty PartnerInfo so its fields can be read without a null check, while
     * logistics, installation and invoice start null and must be checked.
     */
    public PartnerInfo partner = new PartnerInfo();
    public InvoiceInfo invoice;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrderInfo == false)
            return false;

        OrderInfo other = (OrderInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
