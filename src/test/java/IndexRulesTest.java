/*
 * Checks how BookItem.parseDefinition splits "file,length,name" and how Language gives texts by id
 * for the set language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that reading the index rests on: BookItem's definitions and Language's ids.
 */
public class IndexRulesTest {

    private static BookItem parsed(String strDefinition, int nNumber) {
        BookItem bkiItem = new BookItem();
        // The definition is the failure message, so a failing case names itself.
        assertTrue(strDefinition, bkiItem.parseDefinition(strDefinition, nNumber));
        return bkiItem;
    }

    @Test
    public void definitionGivesFileLengthAndName() {
        // Everything after the second comma is the name, commas included, and the file gains a
        // leading slash.
        BookItem bkiItem = parsed("a.txt,2048,Intro, part 2", 0);
        assertEquals("/a.txt", bkiItem.file);
        assertEquals(2048, bkiItem.length);
        assertEquals("Intro, part 2", bkiItem.name);
        // With no name or an empty one, the name is the number plus one in brackets.
        assertEquals("[3]", parsed("a.txt,2048", 2).name);
        assertEquals("[1]", parsed("a.txt,2048,", 0).name);
    }

    @Test
    public void definitionWithoutFileOrPositiveLengthFails() {
        // No length, an empty file, a non-numeric, zero or negative length are all refused.
        String[] definitions = {"a.txt", ",100,Name", "a.txt,x,Name", "a.txt,0", "a.txt,-4,Name"};
        for (int i = 0; i < definitions.length; i++) {
            assertFalse(definitions[i], new BookItem().parseDefinition(definitions[i], 0));
        }
    }

    @Test
    public void unknownIdsGiveASpaceAndUnknownLanguagesAreIgnored() {
        Language.setLanguage(Language.LANGUAGE_ENGLISH);
        // ID_TO_CLOSE_PROTECTION is the highest id with a text.
        assertEquals(" ", Language.getString(Language.ID_TO_CLOSE_PROTECTION + 1));
        assertEquals(" ", Language.getString(-1));
        assertEquals("Disable Protection", Language.getString(Language.ID_TO_CLOSE_PROTECTION));
        // Neither id is a language, so English stays set.
        Language.setLanguage(Language.NUM_OF_LANGUAGES);
        Language.setLanguage(-1);
        assertEquals(Language.LANGUAGE_ENGLISH, Language.getLanguage());
        Language.setLanguage(Language.LANGUAGE_TRADITIONAL);
        assertEquals("密碼保護", Language.getString(Language.ID_PROTECTION));
    }
}
