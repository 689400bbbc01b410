package com.melletra.mobile.android_sdk.def;

import java.io.Serializable;

/**
 * Result object containing information obtained from scanned string during verification
 */
public class MatcherResult implements Serializable {
    /**
     * Only input, matches and origin are always set by the Builder; all other fields are optional.
     */
    private final String input;
    private final boolean matches;
    private final CodeOrigin origin;
    private final String baseUrl;
    private final String host;
    private final String extendedId;
    private final String customKey;
    /**
     * The integer fields are -1 and the optional strings null unless the Builder sets them.
     */
    private final int proofsheetId;
    private final int equipmentSubstrateId;
    private final int psRow;
    private final int psColumn;

    /**
     * Getter for URL from which object details can be obtained
     * @return URL from which object details can be obtained
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Getter for custom key from which object details can be obtained
     * @return custom key from which object details can be obtained
     */
    public String getCustomKey() {
        return customKey;
    }


    /**
     * Getter for ID of a proofsheet's equipment substrate
     * @return ID of a proofsheet's equipment substrate
     */
    public int getEquipmentSubstrateId() {
        return equipmentSubstrateId;
    }

    /**
     * Getter for extended ID from which object details can be obtained
     * @return extended ID from which object details can be obtained
     */
    public String getExtendedId() {
        return extendedId;
    }

    /**
     * Getter for API host URL
     * @return API host URL
     */
    public String getHost() {
        return host;
    }

    /**
     * Getter for input string used for matching - raw, unchanged input
     * @return input string used for matching
     */
    public String getInput() {
        return input;
    }

    /**
     * Getter for code origin - type of code that was matched
     * @return code origin
     */
    public CodeOrigin getOrigin() {
        return origin;
    }

    /**
     * Getter for proofsheet's ID
     * @return proofsheet's ID
     */
    public int getProofsheetId() {
        return proofsheetId;
    }

    /**
     * Getter for proofsheet column
     * @return proofsheet column
     */
    public int getPsColumn() {
        return psColumn;
    }

    /**
     * Getter for proofsheet row
     * @return proofsheet row
     */
    public int getPsRow() {
        return psRow;
    }

    /**
     * Returns result of matching on Android device
     * @return matching result
     */
    public boolean matches() {
        return matches;
    }

    /**
     * Builder for {@link MatcherResult}
     */
    public static class Builder {
        private final String input;
        private final boolean matches;
        private final CodeOrigin origin;
        private String baseUrl = null;
        private String host = null;
        private String extendedId = null;
        private String customKey = null;
        /**
         * -1 marks a proofsheet field that was never set, as opposed to a real id, row or column.
         */
        private int proofsheetId = -1;
        private int equipmentSubstrateId = -1;
        private int psRow = -1;
        private int psColumn = -1;
        public Builder(String input, boolean matches, CodeOrigin origin) {
            this.input = input;
            this.matches = matches;
            this.origin = origin;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Each call makes a new result, so one builder can produce several results with the same
         * values.
         */
        public MatcherResult build() {
            return new MatcherResult(this);
        }

        public Builder customKey(String customKey) {
            this.customKey = customKey;
            return this;
        }

        public Builder equipmentSubstrateId(int equipmentSubstrateId) {
            this.equipmentSubstrateId = equipmentSubstrateId;
            return this;
        }

        public Builder extendedId(String extendedId) {
            this.extendedId = extendedId;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder proofsheetId(int proofsheetId) {
            this.proofsheetId = proofsheetId;
            return this;
        }

        public Builder psColumn(int column) {
            this.psColumn = column;
            return this;
        }

        public Builder psRow(int row) {
            this.psRow = row;
            return this;
        }
    }

    /**
     * Private so results are only made through the Builder; every field is final once copied.
     */
    private MatcherResult(Builder builder) {
        input = builder.input;
        matches = builder.matches;
        origin = builder.origin;
        baseUrl = builder.baseUrl;
        host = builder.host;
        extendedId = builder.extendedId;
        customKey = builder.customKey;
        proofsheetId = builder.proofsheetId;
        equipmentSubstrateId = builder.equipmentSubstrateId;
        psRow = builder.psRow;
        psColumn = builder.psColumn;

    }
}
