/*
 * Shows ProductCatalog.products in a list, one buy_row_layout row per product. getView reads the
 * product by position straight from that static list and inflates a new row on every call without
 * reusing convertView. It tags the buy button with the product, then styles the row by
 * ProductType. Sellable items show title and price. The FAQ entry shows its subtitle with a green
 * answers button. Each header hides price and button and shows a fixed heading string.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sellevik.vod.R;

public class ProductAdapter extends ArrayAdapter<Product>{

    private final Context context;

    public ProductAdapter(Context context) {
        // The adapter is backed by the shared static list itself rather than by a private copy.
        super(context, R.layout.buy_row_layout, ProductCatalog.products);
        this.context = context;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Product product = ProductCatalog.products.get(pos);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.buy_row_layout, parent, false);

        TextView name = (TextView) rowView.findViewById(R.id.productName);
        TextView price  = (TextView) rowView.findViewById(R.id.productPrice);
        Button button  = (Button) rowView.findViewById(R.id.buyNow);
        // Whatever later reads the button's tag gets this row's Product.
        button.setTag(product);

        // A null type matches no branch, so the row keeps the layout's default texts and a visible
        // button.
        if(product.getType() == Product.ProductType.SUBSCRIPTION
                || product.getType() == Product.ProductType.DAY_PASS
                || product.getType() == Product.ProductType.CREDITS ){

            name.setText(product.getTitle());
            price.setText(product.getPrice());
        }
        else if(product.getType() == Product.ProductType.SALES_FAQ){
            name.setText(product.getSubtitle());
            price.setVisibility(View.GONE);
            button.setText(R.string.button_answers);
            button.setBackgroundResource(R.drawable.btn_green);
        }
        else if(product.getType() == Product.ProductType.SUBSCRIPTION_HEADER){
            price.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            name.setText(R.string.buy_subscription_header);
            name.setGravity(Gravity.CENTER_VERTICAL);
            // setPadding takes pixels, so the integer resource acts as a left padding in pixels;
            // the same step repeats for each header type.
            name.setPadding(context.getResources().getInteger(R.integer.product_heading_padding_left), 0, 0, 0);
        }
        else if(product.getType() == Product.ProductType.DAY_PASS_HEADER){
            price.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            name.setText(R.string.buy_day_pass_header);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(context.getResources().getInteger(R.integer.product_heading_padding_left), 0, 0, 0);
        }
        else if(product.getType() == Product.ProductType.CREDITS_HEADER){
            price.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            name.setText(R.string.buy_credits_header);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(context.getResources().getInteger(R.integer.product_heading_padding_left), 0, 0, 0);
        }
        return rowView;
    }
}
