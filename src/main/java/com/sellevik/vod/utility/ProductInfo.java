/*
 * Holds display details for one product: name, description, image URL, category and a link. All
 * are strings that stay null until set. Unlike Product, it has no type or price, and every field
 * has both a getter and a setter. Nothing here checks the URLs.
 */
package com.sellevik.vod.utility;

public class ProductInfo {
    private String name;
    private String description;
    private String imageUrl;
    private String category;
    private String link;

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getDescription(){
        return this.description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public String getLink(){
        return this.link;
    }

    public void setLink(String link){
        this.link = link;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
