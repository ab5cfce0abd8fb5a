/*
 * Reply to a request mapped by Gson, with a status and its message read from "status" and
 * "status_message", both read-only.
 */
package com.sydarex.prismalogistique.models;

import com.google.gson.annotations.SerializedName;

public class ReponseRequete {

    @SerializedName("status")
    private String status;

    @SerializedName("status_message")
    private String message_status;

    public String getStatus() {
        return status;
    }

    public String getMessage_status() {
        return message_status;
    }
}
