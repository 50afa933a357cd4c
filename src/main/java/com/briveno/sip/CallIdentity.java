/*
 * Builds the display labels for a call's remote party. name reduces a raw remote display string to
 * a readable person name. forRole pairs that name with a number that is kept only when it fits the
 * format allowed for the peer's role. label joins the two.
 */
package com.briveno.sip;

import java.util.regex.Pattern;

/** Normalized caller name and number labels. */
public record CallIdentity(String title, String number) {
    /**
     * Matches angle-bracketed segments, sip:, sips: and tel: URIs, and any token containing "@".
     */
    private static final Pattern ADDRESS = Pattern.compile("(?i)<[^>]*>|(?:sips?|tel):\\S+|\\S+@\\S+");
    /**
     * Needs at least six digits after the first character, so four-digit extensions such as "4012"
     * are not removed.
     */
    private static final Pattern PHONE = Pattern.compile("[+(\\d](?:[\\d\\s()./\\-]*\\d){6,}[)]?");

    /** Extracts the person name from SIP diagnostics and strips URIs, phone-like digits, and control text. */
    public static String name(String value) {
        if (value == null) return "";
        // Addresses are removed first so that digits inside URIs go with them; then phone runs and
        // control characters go, and leading or trailing punctuation is trimmed. For example,
        // "Front Desk <sip:4001@pbx>" yields "Front Desk".
        String clean = ADDRESS.matcher(value).replaceAll(" ");
        clean = PHONE.matcher(clean).replaceAll(" ").replaceAll("[\\p{Cntrl}]+", " ")
                .replaceAll("^[\\s·|,;:/()<>“”\\\"–—-]+|[\\s·|,;:/()<>“”\\\"–—-]+$", "").trim();
        // Placeholder values, and text with no letter at all, count as no name.
        if (clean.isEmpty() || clean.equalsIgnoreCase("Unknown customer") || clean.equalsIgnoreCase("anonymous")
                || clean.equalsIgnoreCase("unknown") || clean.equalsIgnoreCase("null")
                || clean.codePoints().noneMatch(Character::isLetter)) return "";
        return clean.substring(0, Math.min(90, clean.length()));
    }

    /** Sanitizes remote peer details/capabilities before they enter a compact user-facing title. */
    public static CallIdentity forRole(boolean professionalPeer, boolean extensionCapable, String name,
            String number, String fallbackTitle) {
        // Because && binds tighter than ||, a professional peer may show four digits or 7 to 15
        // digits with an optional plus, and an extension-capable peer only four digits. Any other
        // number is hidden. For example, "4012" passes for either role, but "+1 555 0100 200"
        // passes only for a professional peer.
        String clean = number == null ? "" : number.replaceAll("[ ().-]", "");
        String safe = professionalPeer && clean.matches("(?:[0-9]{4}|[+]?[0-9]{7,15})")
                || extensionCapable && clean.matches("[0-9]{4}") ? clean : "";
        String title = name(name);
        if (!title.isEmpty()) return new CallIdentity(title, safe);
        // With no name, the allowed number becomes the title and the number part stays empty, so
        // the label shows it only once; if both are empty, fallbackTitle is used.
        return new CallIdentity(safe.isEmpty() ? fallbackTitle : safe, "");
    }

    /**
     * For example, title "Front Desk" and number "4012" give "Front Desk · 4012".
     */
    public String label() {
        return number.isEmpty() ? title : title + " · " + number;
    }
}
