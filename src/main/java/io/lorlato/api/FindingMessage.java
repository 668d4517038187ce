/*
 * Summary, explanation and suggestion text of a finding; the no-arg constructor leaves all three
 * null.
 */
package io.lorlato.api;

/** The localized text of a finding. */
public class FindingMessage {
    public String summary;
    public String explanation;
    public String suggestion;

    public FindingMessage() {
    }

    public FindingMessage(String summary, String explanation, String suggestion) {
        this.summary = summary;
        this.explanation = explanation;
        this.suggestion = suggestion;
    }
}
