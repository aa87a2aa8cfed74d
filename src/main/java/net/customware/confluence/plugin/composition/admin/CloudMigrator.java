package net.customware.confluence.plugin.composition.admin;

/**
 * Migrates every content that uses deck or card to tab-group and tab.
 */
public interface CloudMigrator {

    void start();

    boolean isInProgress();

    /**
     * When the last run started, in milliseconds since the epoch; 0 when none has run.
     */
    long getLastMigrationTimestamp();
}
