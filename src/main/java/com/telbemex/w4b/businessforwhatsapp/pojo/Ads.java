/*
 * Has no setters or constructor, so its fields are filled by a parser such as Gson, as the tests
 * do.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

/**
 * One ad card: the app id it links to, its image address and its name.
 */
public class Ads {

    private String link;
    private String image;
    private String name;

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
