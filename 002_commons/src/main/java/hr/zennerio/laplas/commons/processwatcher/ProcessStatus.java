package hr.zennerio.laplas.commons.processwatcher;

/**
 * Stored as its name by EnumJsonFormat, so renaming a constant breaks stored records.
 */
public enum ProcessStatus {
    PENDING,
    COMPLETED,
    FAILED
}
