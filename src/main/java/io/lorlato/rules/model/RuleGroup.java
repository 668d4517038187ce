package io.lorlato.rules.model;

/** The group a rule belongs to; profiles and the IDE switch rules on and off by group. */
public enum RuleGroup {
    GENERAL, PERFORMANCE, SECURITY
}
