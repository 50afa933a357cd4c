/*
 * Parses a JSON document with a top-level "customers" array into an unmodifiable customer list,
 * and looks customers up by phone number. For each customer, read keeps only the job titles
 * assigned to the given technician. read and find both pass numbers through normalize, so stored
 * and queried forms compare equal. find returns UNKNOWN when no entry matches, or when more than
 * one does.
 */
package com.briveno.sip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline customer/job directory and local caller/number lookup. Uses only Android's org.json. */
record CallDirectory(List<Customer> customers) {
    static final Customer UNKNOWN = new Customer("", "Unknown customer", Collections.emptyList());

    record Customer(String number, String name, List<String> jobs) {}

    /**
     * Throws JSONException if the root, a record or a job lacks a required key. Records whose
     * number fails normalize, or whose name trims to empty, are dropped without error.
     */
    static CallDirectory read(String json, String technician) throws JSONException {
        JSONArray records = new JSONObject(json).getJSONArray("customers");
        List<Customer> result = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.getJSONObject(i);
            JSONArray jobs = item.getJSONArray("jobs");
            List<String> visible = new ArrayList<>();
            for (int j = 0; j < jobs.length(); j++) {
                JSONObject job = jobs.getJSONObject(j);
                String assignee = job.getString("assignee");
                String title = job.getString("title");
                // With an empty technician no titles are kept. For example, technician "T7" with
                // jobs assigned to "T7" and "T9" keeps only the first title.
                if (!technician.isEmpty() && technician.equals(assignee)) visible.add(title);
            }
            String number = normalize(item.getString("number"));
            String name = item.getString("name").trim();
            if (!number.isEmpty() && !name.isEmpty()) {
                result.add(new Customer(number, name, Collections.unmodifiableList(visible)));
            }
        }
        return new CallDirectory(Collections.unmodifiableList(result));
    }

    /**
     * If two entries both normalize to "15550102000", the first sets match, the second resets it
     * to UNKNOWN, and the loop stops.
     */
    Customer find(String number) {
        String key = normalize(number);
        Customer match = UNKNOWN;
        for (Customer customer : customers) {
            if (customer.number().equals(key)) {
                // A number shared by several customers is ambiguous.
                match = match == UNKNOWN ? customer : UNKNOWN;
                if (match == UNKNOWN) break;
            }
        }
        return match;
    }

    /**
     * Strips spaces, parentheses, dots and hyphens, then accepts an optional leading plus and 1 to
     * 20 digits. For example, "+1 (555) 010-2000" becomes "15550102000", while "ext 12" becomes
     * "".
     */
    static String normalize(String value) {
        if (value == null) return "";
        String key = value.replaceAll("[ ().-]", "");
        return key.matches("\\+?[0-9]{1,20}") ? key.replace("+", "") : "";
    }
}
