/*
 * Pairs a date with a price, using BigDecimal so that amounts keep the exact decimal digits parsed
 * from the response text.
 */
package com.quanedor.android.luxcarbu.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class PriceEntry implements Serializable {

    private Date date;
    private BigDecimal price;

    public PriceEntry(Date date, BigDecimal price) {
        this.date = date;
        this.price = price;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
