/*
 * Read-only holder for one edition's details, all kept as unparsed strings. It has no constructor
 * or setters, so every field is filled reflectively and stays null when its XML element is absent.
 */
package com.selbero.azimov.model;

import java.io.Serializable;

/**
 * One edition (pid) of the event, as listed by the server's pid_list call: each &lt;item&gt; is
 * read by XStream into the fields below, named as the XML elements.
 */
public class Pid implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String city;
    private String image;
    private String description;
    /**
     * The underscore names match the XML element names; renaming them would leave these fields
     * unfilled.
     */
    private String start_date;
    private String end_date;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    /**
     * URL of the edition's picture.
     */
    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }
}
