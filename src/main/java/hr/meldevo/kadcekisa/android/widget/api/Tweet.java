/*
 * Holds one tweet's id, text and date as plain public strings.
 */
package hr.meldevo.kadcekisa.android.widget.api;

public class Tweet {
    public String id;
    public String text;
    public String date;
}
