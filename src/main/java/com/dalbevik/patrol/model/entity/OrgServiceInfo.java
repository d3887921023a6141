/*
 * Holds an organization's service plan, partner and offered goods, along with quantities and
 * prices used when composing a purchase. After goods_list is filled, convertGoodsInfo must run to
 * rebuild the id lookup map, the function list and the derived plan fields, which are stale until
 * then. getDayCountBySecond turns an expiry in seconds into whole remaining days, and
 * setDayCountByYear sets day_count from a number of years.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class OrgServiceInfo implements Serializable {

    public PartnerInfo partner = new PartnerInfo();
    public long service_expire;
    public long service_plan;
    public int site_limit;
    public ArrayList<GoodsInfo> goods_list = new ArrayList<>();
    public ArrayList<GoodsInfo> functions_list = new ArrayList<>();
    /**
     * goodsInfoMap is derived from goods_list by convertGoodsInfo and does not follow later
     * changes to the list.
     */
    public Map<Long, GoodsInfo> goodsInfoMap = new HashMap<>();

    public int service_type = 1; // 1-普通，2-高级
    public int current_org_service_level = 1; // 1-普通，2-高级
    public String invitation_code = "";
    public long site_goods_id = 401;
    public double site_price = 0.1;
    public long tag_goods_id = 301; // 标签价格midas ID
    public long bluetooth_goods_id = 302;
    public long nfc_reader_goods_id = 303;
    public long vibration_alarm_goods_id = 304;
    public long position_tracking_alarm_goods_id = 305;
    public long smoke_alarm_goods_id = 306;

    public int tag_count = 0;
    public int bluetooth_count = 0;
    public int nfc_reader_count = 0;
    public int vibration_alarm_count = 0;
    public int position_tracking_alarm_count = 0;
    public int smoke_alarm_count = 0;
    public double freight_price = 20.00; // 运费
    public double install_price = 2000.00; // 安装费
    public int day_count = 365;
    public int site_count = 0;
    public int freight_count = 1;
    public int install_count = 0;

    public void convertGoodsInfo() {
        // service_plan 402 or 412 sets the level to 2; every other value, including the default 0,
        // sets 1.
        if (this.service_plan == 402 || this.service_plan == 412) {
            current_org_service_level = 2;
        } else {
            current_org_service_level = 1;
        }
        // Both derived collections are cleared first, so repeated calls rebuild them instead of
        // appending duplicates.
        functions_list.clear();
        goodsInfoMap.clear();
        for (GoodsInfo info : goods_list) {
            // When two goods share an id, the later one replaces the earlier in the map.
            goodsInfoMap.put(info.id, info);
            // Goods with a function_id go only to functions_list and skip the id checks below.
            if (info.function_id != null) {
                functions_list.add(info);
            } else {
                // Ids 301 to 303 change nothing, and ids not listed are ignored too, leaving
                // service_type and site_price at their previous values.
                if (info.id == 301 || info.id == 302 || info.id == 303) {
                    // 标签以及定位
                } else if (info.id == 401) { // 普通按点
                    service_type = 1;
                    // Only id 401 overwrites site_price, so without such an entry the price stays
                    // at 0.1 or whatever an earlier call set.
                    site_price = info.price;
                } else if (info.id == 402) { // 标准年服务
                    service_type = 1;
                } else if (info.id == 411) { // 推送按点
                    service_type = 2;
                } else if (info.id == 412) { // 高级年服务
                    service_type = 2;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // A null partner on this instance makes the result false, and this test runs before the
        // identity check, so it applies even when obj is this instance.
        if (this.partner == null) return false;
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrgServiceInfo == false)
            return false;

        OrgServiceInfo other = (OrgServiceInfo) obj;
        // A null partner on the other side also gives false, so the id comparison below never
        // reads a null partner.
        if (other.partner == null) return false;
        return this.partner.id == other.partner.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }


    // whole days from today's midnight until the given time in seconds
    public int getDayCountBySecond(long service_expire) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long now = c.getTimeInMillis();
        // The parameter shadows the field of the same name, so the field is not read here; the
        // value in seconds is scaled to milliseconds to compare with the calendar.
        long time = service_expire * 1000L;
        if (time > now) {
            // Integer division truncates partial days: with an expiry 36 hours after today's
            // midnight, 129600000 divided by 86400000 gives 1. Any expiry at or before today's
            // midnight returns 0.
            int dayCount = (int) ((time - now) / (24 * 60 * 60 * 1000L));
            return dayCount;
        } else {
            return 0;
        }

    }

    public void setDayCountByYear(int year) {
        // Each year counts as 365 days, so 2 gives 730 and leap days are ignored; the result
        // replaces day_count rather than adding to it.
        this.day_count = 365 * year;
    }
}
