package net.coreprotect.model.lookup;

/**
 * User-visible output mode.
 */
public enum LookupOutputMode {
    DETAIL,
    /**
     * forSession turns COUNT into DETAIL, so a stored session never keeps COUNT.
     */
    COUNT,
    SUMMARY
}
