/*
 * Holds the code, title, amount and unit of an award as plain public strings, with no behavior.
 */
package ai.evroza.videochat;

public class AwardInfo {
    public String code;
    public String title;
    public String amount;
    public String unit;

}
