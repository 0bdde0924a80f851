/*
 * Exercises SAPUserStore, a static store of SAP user aliases kept in SAPUsers.xml under
 * Constants.WMSAP_DIR_CONFIG. Each test starts from an empty store with no clear-text export
 * present, then checks results by reloading from disk, by reading the file's text, or by the
 * exception message. Covers ordering and persistence, encrypted passwords, clear-text export and
 * import, argument checks, and the log line written when the file cannot be parsed.
 */
package com.wm.adapter.sap.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.adapter.sap.Constants;

import host.PbeProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SAPUserStoreTest {

    private static final Path USERS = Path.of(Constants.WMSAP_DIR_CONFIG, "SAPUsers.xml");
    private static final Path USERS_CLEAR = Path.of(Constants.WMSAP_DIR_CONFIG, "SAPUsers_unencrypted.xml");

    static {
        Security.addProvider(PbeProvider.IAIK);
        Security.addProvider(PbeProvider.ENTRUST);
    }

    @BeforeEach
    void emptyStore() throws Exception {
        Files.createDirectories(USERS.getParent());
        // Removing every listed alias leaves the store empty for the next test.
        for (SAPUserStore.SAPUser user : SAPUserStore.listEntries()) {
            SAPUserStore.remove(user.getAlias());
        }
        // Keeps a clear-text file left by an earlier run away from the import test.
        Files.deleteIfExists(USERS_CLEAR);
    }

    /**
     * Aliases in the order listEntries gives them, for comparison with an expected array.
     */
    private static String[] aliases() {
        return Arrays.stream(SAPUserStore.listEntries()).map(SAPUserStore.SAPUser::getAlias).toArray(String[]::new);
    }

    @Test
    void keepsUsersSortedAndSavesEachChange() throws Exception {
        SAPUserStore.add("QA", "qauser", "qapass");
        SAPUserStore.add("ERP", "erpuser", "erppass");
        SAPUserStore.add("DEV", "devuser", "devpass");
        SAPUserStore.put("QA", "qa2", "qapass2");
        SAPUserStore.remove("DEV");

        SAPUserStore.load();
        assertArrayEquals(new String[] {"ERP", "QA"}, aliases());
        assertEquals(2, SAPUserStore.size());
        assertTrue(SAPUserStore.exists("QA"));
        assertFalse(SAPUserStore.exists("DEV"));
        assertNull(SAPUserStore.get("DEV"));
        assertEquals("qa2", SAPUserStore.get("QA").getName());
        assertEquals("qapass2", SAPUserStore.get("QA").getPassword());
    }

    @Test
    void savesPasswordsEncryptedAndLoadsThemDecrypted() throws Exception {
        // The saved file must show the user name in clear, but not the password.
        SAPUserStore.add("ERP", "erpuser", "erp-secret");
        String file = Files.readString(USERS);
        assertTrue(file.contains("erpuser"));
        assertFalse(file.contains("erp-secret"));

        SAPUserStore.load();
        assertEquals("erp-secret", SAPUserStore.get("ERP").getPassword());
        // init() after load() is expected to keep the decrypted values and report initialized.
        SAPUserStore.init();
        assertTrue(SAPUserStore.initialized());
        assertEquals("erp-secret", SAPUserStore.get("ERP").getPassword());

        // A save into a folder that does not exist must throw and leave the in-memory password as
        // it was.
        assertThrows(Exception.class, () -> SAPUserStore.save("no/such/dir/SAPUsers.xml", true));
        assertEquals("erp-secret", SAPUserStore.get("ERP").getPassword());
    }

    @Test
    void exportsAndImportsClearText() throws Exception {
        SAPUserStore.add("ERP", "erpuser", "erp-secret");
        // saveAsClearText writes SAPUsers_unencrypted.xml with the password readable; after the
        // alias is removed, loadAsClearText restores both name and password from that file.
        SAPUserStore.saveAsClearText();
        assertTrue(Files.readString(USERS_CLEAR).contains("erp-secret"));

        SAPUserStore.remove("ERP");
        SAPUserStore.loadAsClearText();
        assertEquals("erpuser", SAPUserStore.get("ERP").getName());
        assertEquals("erp-secret", SAPUserStore.get("ERP").getPassword());
    }

    @Test
    void rejectsInvalidAndUnknownAliases() throws Exception {
        // Messages quote the rejected value as given: an empty alias leaves two spaces, and a null
        // name prints "null".
        assertEquals("SAP user alias  is invalid", assertThrows(Exception.class, () -> SAPUserStore.add("", "u", "p")).getMessage());
        assertEquals("SAP user name null is invalid", assertThrows(Exception.class, () -> SAPUserStore.add("A", null, "p")).getMessage());
        assertEquals("SAP user password  is invalid", assertThrows(Exception.class, () -> SAPUserStore.put("A", "u", "")).getMessage());

        SAPUserStore.add("A", "u", "p");
        assertEquals("SAP user alias A already exists", assertThrows(Exception.class, () -> SAPUserStore.add("A", "v", "q")).getMessage());
        assertEquals("SAP user alias B does not exist", assertThrows(Exception.class, () -> SAPUserStore.put("B", "u", "p")).getMessage());
        assertEquals("SAP user alias B does not exist", assertThrows(Exception.class, () -> SAPUserStore.remove("B")).getMessage());
        // After the failed add, put and remove, only A remains, still with its first user name.
        assertArrayEquals(new String[] {"A"}, aliases());
        assertEquals("u", SAPUserStore.get("A").getName());
    }

    @Test
    void logsAndThrowsWhenTheUsersFileCannotBeRead() throws Exception {
        // Text that is not XML makes load fail. System.err is swapped for a buffer so Log.log's
        // output can be read. The finally block restores System.err and deletes the file, so later
        // tests start without it.
        Files.writeString(USERS, "not xml");
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            assertThrows(Exception.class, SAPUserStore::load);
        } finally {
            System.setErr(err);
            Files.delete(USERS);
        }
        // Log.log prints "[SAP." + adapterId + "." + msgId + "]", so "[SAP.101.45]" means adapter
        // id 101 and message id 45; passing logged.toString() shows the captured text if the check
        // fails.
        assertTrue(logged.toString().contains("[SAP.101.45] SAP users could not be loaded: "), logged.toString());
    }
}
