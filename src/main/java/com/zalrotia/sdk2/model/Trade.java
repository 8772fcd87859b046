/*
 * Models one trade category, such as siding or doors, as a serialized type key plus display-only
 * state: a drawable id, a formatted name, and checked and disabled flags. Three static switches
 * map a type string to its icon, its label and its canonical key, and any unknown string goes to
 * OTHER. generate builds the fixed list of ten trades. to(String[], boolean) marks the trades
 * found in a stored string array, and to(List) turns trades back into strings, writing an OTHER
 * trade as its lowercased custom name.
 */
package com.zalrotia.sdk2.model;

import android.text.TextUtils;

import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class Trade {

    public static final String SIDING = "siding";
    public static final String GUTTERS = "gutters";
    public static final String PAINTING = "painting";
    public static final String WINDOWS = "windows";
    public static final String HVACUNITS = "hvacunits";
    public static final String SCREENS = "screens";
    public static final String DOORS = "doors";
    public static final String INTERIOR = "interior";
    public static final String DECKS = "decks";
    public static final String OTHER = "other";

    /**
     * Only this field is serialized. Gson and Java serialization skip the transient fields, which
     * the constructor or setters fill.
     */
    private String type;
    private transient int resourceId;
    private transient String formattedName;
    private transient boolean checked;
    private transient boolean disable;

    public Trade(String type) {
        this.type = type;
        this.resourceId = drawableResByType(type);
        // Using OTHER as the fallback makes an OTHER or unknown type start with the name other.
        this.formattedName = nameByType(type, OTHER);
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setFormattedName(String formattedName) {
        this.formattedName = formattedName;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * A null res throws NullPointerException, as any switch on a String does. Unknown strings get
     * the other icon.
     */
    public static int drawableResByType(String res) {
        switch (res) {
            case SIDING:
                return R.drawable.siding;
            case GUTTERS:
                return R.drawable.gutters;
            case PAINTING:
                return R.drawable.painting;
            case WINDOWS:
                return R.drawable.windows;
            case HVACUNITS:
                return R.drawable.hvacunits;
            case SCREENS:
                return R.drawable.screens;
            case DOORS:
                return R.drawable.doors;
            case INTERIOR:
                return R.drawable.interior;
            case DECKS:
                return R.drawable.decksfencing;
            case OTHER:
            default:
                return R.drawable.other;
        }
    }

    /**
     * custom is returned for OTHER and for any unknown key, so a free-text trade keeps its own
     * label.
     */
    public static String nameByType(String res, String custom) {
        switch (res) {
            case SIDING:
                return "Siding";
            case GUTTERS:
                return "Gutters";
            case PAINTING:
                return "Painting";
            case WINDOWS:
                return "Windows";
            case HVACUNITS:
                return "HVAC Units";
            case SCREENS:
                return "Screens";
            case DOORS:
                return "Doors";
            case INTERIOR:
                return "Interior";
            case DECKS:
                return "Decks/Fencing";
            case OTHER:
            default:
                return custom;
        }
    }

    /**
     * Maps a stored string to one of the ten keys; for example, roofing becomes other while doors
     * stays doors.
     */
    public static String formatType(String res) {
        switch (res) {
            case SIDING:
                return SIDING;
            case GUTTERS:
                return GUTTERS;
            case PAINTING:
                return PAINTING;
            case WINDOWS:
                return WINDOWS;
            case HVACUNITS:
                return HVACUNITS;
            case SCREENS:
                return SCREENS;
            case DOORS:
                return DOORS;
            case INTERIOR:
                return INTERIOR;
            case DECKS:
                return DECKS;
            case OTHER:
            default:
                return OTHER;
        }
    }

    public static String[] to(List<Trade> trades) {
        String[] tradeSArray = new String[trades.size()];

        for (int i = 0; i < tradeSArray.length; i++) {
            // TextUtils.equals accepts null, so a null type falls to the else branch and is
            // written as null.
            if (TextUtils.equals(trades.get(i).type, OTHER)) {
                // Example: an OTHER trade named Roofing is written as roofing. formattedName must
                // be non-null here.
                tradeSArray[i] = trades.get(i).formattedName.toLowerCase();
            } else {
                tradeSArray[i] = trades.get(i).type;
            }
        }

        return tradeSArray;
    }

    /**
     * Null input gives the generated list with nothing matched, each trade disabled according to
     * the flag.
     */
    public static List<Trade> to(String simpleTrades[], boolean disable) {
        if (simpleTrades == null) {
            return generate(disable);
        }

        List<Trade> customTrades = generate(disable);

        for (Trade trade : customTrades) {

            for (String simpleTrade : simpleTrades) {

                // Each stored string is normalized before matching, so every unknown string
                // matches the OTHER trade. The break keeps only the first: with roofing and fence
                // stored, OTHER is named roofing.
                String formatSimpleTrades = formatType(simpleTrade);
                if (TextUtils.equals(formatSimpleTrades, trade.type)) {
                    // A matched trade is enabled and left unchecked even when the list was
                    // generated disabled. Unmatched trades keep the disable flag.
                    trade.setChecked(false);
                    trade.setDisable(false);
                    // Known keys get their fixed label. For OTHER this uses the raw stored string,
                    // so roofing becomes the label roofing.
                    trade.formattedName = nameByType(formatSimpleTrades, simpleTrade);
                    break;
                }

            }
        }

        return customTrades;
    }

    /**
     * Returns ten new unchecked trades in the order siding, gutters, painting, windows, HVAC
     * units, screens, doors, interior, decks, other, all sharing one disable flag.
     */
    private static List<Trade> generate(boolean disabledTrues) {
        List<Trade> trades = new ArrayList<>();
        Trade trade1 = new Trade(SIDING);
        Trade trade2 = new Trade(GUTTERS);
        Trade trade3 = new Trade(PAINTING);
        Trade trade4 = new Trade(WINDOWS);
        Trade trade5 = new Trade(HVACUNITS);
        Trade trade6 = new Trade(SCREENS);
        Trade trade7 = new Trade(DOORS);
        Trade trade8 = new Trade(INTERIOR);
        Trade trade9 = new Trade(DECKS);
        Trade trade10 = new Trade(OTHER);

        trade1.setDisable(disabledTrues);
        trade2.setDisable(disabledTrues);
        trade3.setDisable(disabledTrues);
        trade4.setDisable(disabledTrues);
        trade5.setDisable(disabledTrues);
        trade6.setDisable(disabledTrues);
        trade7.setDisable(disabledTrues);
        trade8.setDisable(disabledTrues);
        trade9.setDisable(disabledTrues);
        trade10.setDisable(disabledTrues);

        trades.add(trade1);
        trades.add(trade2);
        trades.add(trade3);
        trades.add(trade4);
        trades.add(trade5);
        trades.add(trade6);
        trades.add(trade7);
        trades.add(trade8);
        trades.add(trade9);
        trades.add(trade10);

        return trades;
    }
}
