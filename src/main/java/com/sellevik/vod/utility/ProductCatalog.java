/*
 * One shared, mutable product list; ProductAdapter displays it and reads entries by position.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.List;

public class ProductCatalog {
    public static final List<Product> products = new ArrayList<Product>();
}
