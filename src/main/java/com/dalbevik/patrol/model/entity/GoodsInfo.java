/*
 * Goods record with price, inventory, subtotal and amount fields and an optional function_id.
 * Equality is by id, and toString yields JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class GoodsInfo implements Serializable {
    /**
     * id, name and price also accept the prefixed keys "goods_id", "goods_name" and "goods_price".
     */
    @JSONField(alternateNames = "goods_id")
    public long id;
    @JSONField(alternateNames = "goods_name")
    public String name;
    @JSONField(alternateNames = "goods_price")
    public double price;
    public int inventory;
    public double subtotal;
    public double amount;
    public double amount_2;
    /**
     * function_id is a boxed Long, so it can be null when absent, unlike the primitive ids
     * elsewhere.
     */
    public Long function_id;

    public GoodsInfo() {
        name = "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof GoodsInfo)) return false;
        final GoodsInfo other = (GoodsInfo) obj;
        return id == other.id;

    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
