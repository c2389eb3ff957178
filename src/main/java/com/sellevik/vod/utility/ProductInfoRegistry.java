/*
 * One shared, mutable list of ProductInfo entries, empty until code adds to it.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.List;

public class ProductInfoRegistry {
    public static final List<ProductInfo> productInfos = new ArrayList<ProductInfo>();
}
