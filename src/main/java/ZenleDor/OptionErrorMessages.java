package ZenleDor;

/**
 * Error messages associated with options.
 */
class OptionErrorMessages {

    // error messages for malformed options
    static String longOptionMissing = "The long option is missing.";

    static String longOrShortOptionMissing = "Either the long or short option is missing.";

    // error messages for a parsed command line
    static String unrecognizedOption = "Unrecognized option: {0}.";

    static String missingArgumentOption = "Missing argument for option: {0}.";
}
