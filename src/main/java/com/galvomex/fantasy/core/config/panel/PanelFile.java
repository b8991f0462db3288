package com.galvomex.fantasy.core.config.panel;

/**
 * The physical file a setting is written to: the server's wiring, the balance, and the skills.
 */
public enum PanelFile {

    /**
     * Keys prefix every row id and edit-result id. Renaming one changes every id built from it.
     */
    SERVER("server", "fantasy-server.toml"),
    BALANCE("balance", "fantasy-balance.toml"),
    SKILLS("skills", "fantasy-skills.toml");

    private final String key;
    private final String fileName;

    PanelFile(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /** The stable short name used in row ids and in the edit result's ids. */
    public String key() {
        return key;
    }

    /** The file's name in the config directory. */
    public String fileName() {
        return fileName;
    }
}
