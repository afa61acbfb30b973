/*
 * Plain data holder for one advertisement: an int image value, a title, a message and a
 * destination URL, each with a getter and a setter.
 */
package com.elletec.safariwiz.models;

/**
 * The four-argument constructor sets every field at once.
 */
public class Advertisements
{
    private int imageLogg;
    private String companyTitle;
    private String companyMessage;
    private String destUrl;

    /**
     * Leaves every field at its default (0 for the image, null for the strings), so the object can
     * be built empty and filled through the setters.
     */
    public Advertisements()
    {

    }

    public Advertisements(int imageLogg, String companyTitle, String companyMessage, String destUrl)
    {
        this.imageLogg = imageLogg;
        this.companyTitle = companyTitle;
        this.companyMessage = companyMessage;
        this.destUrl = destUrl;
    }

    public int getImageLogg() {
        return imageLogg;
    }

    public void setImageLogg(int imageLogg) {
        this.imageLogg = imageLogg;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public void setCompanyTitle(String companyTitle) {
        this.companyTitle = companyTitle;
    }

    public String getCompanyMessage() {
        return companyMessage;
    }

    public void setCompanyMessage(String companyMessage) {
        this.companyMessage = companyMessage;
    }

    public String getDestUrl() {
        return destUrl;
    }

    public void setDestUrl(String destUrl) {
        this.destUrl = destUrl;
    }
}
