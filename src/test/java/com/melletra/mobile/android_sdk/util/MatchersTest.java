/*
 * Checks how scanned text becomes matcher results: STMatcher with and without proofsheet support,
 * STRegularMatcher, CustomPrefixMatcher driven by a regular expression for each prefix, and
 * ContentMatcher, which tries a list of matchers in order. Each result reports whether it matched,
 * its origin and the code id, plus the pieces split from the link, such as the five-character
 * parameter string, the custom key, the host and the base URL. The same 25-character ID is reused
 * throughout, so the expected parameter string is always its characters 10 to 14.
 */
package com.melletra.mobile.android_sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;
import com.melletra.mobile.android_sdk.def.MatcherResultST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MatchersTest {
    /**
     * Ten letters, then the parameter string "08500", then ten more letters; matchers that find
     * parameters return that middle part.
     */
    private static final String ID = "AAAAAAAAAA08500BBBBBBBBBB";

    @Test
    public void stMatcherWithProofsheets() {
        STMatcher matcher = new STMatcher();
        // Scheme and host are matched without regard to case but returned as written; the trailing
        // slash after the custom key is not part of the key.
        MatcherResultST regular = (MatcherResultST) matcher.parseAndMakeResult("HTTPS://Q.ST4.CH/Q/" + ID + "/key_1/");
        assertTrue(regular.getMatches());
        assertEquals(CodeOrigin.REGULAR, regular.getOrigin());
        assertEquals(ID, regular.getCodeId());
        assertEquals("08500", regular.getEncodedParamsString());
        assertEquals("key_1", regular.getCustomKey());
        assertEquals("Q.ST4.CH", regular.getHost());
        // The base URL is the scheme plus the host, without the /Q/ path.
        assertEquals("HTTPS://Q.ST4.CH", regular.getBaseUrl());

        // Proofsheet links carry an id, an optional S substrate, then an R row and a C column,
        // each as a number after its letter.
        MatcherResultST sheet = (MatcherResultST) matcher.parseAndMakeResult("st://proofsheet/12/S3/R4/C5/");
        assertEquals(CodeOrigin.PROOFSHEET, sheet.getOrigin());
        assertEquals(12, sheet.getProofsheetId());
        assertEquals(3, sheet.getEquipmentSubstrateId());
        assertEquals(4, sheet.getPsRow());
        assertEquals(5, sheet.getPsColumn());
        MatcherResultST noSubstrate = (MatcherResultST) matcher.parseAndMakeResult("ST://PROOFSHEET/12/R4/C5/");
        // Without an S segment, the substrate id is -1.
        assertEquals(-1, noSubstrate.getEquipmentSubstrateId());

        // "/00/" and "/01/" in these links are a custom key and a proofsheet id, not GS1 paths
        MatcherResultST keyed = (MatcherResultST) matcher.parseAndMakeResult("https://st4.ch/" + ID + "/00/");
        assertEquals(ID, keyed.getCodeId());
        assertEquals("00", keyed.getCustomKey());
        assertEquals("https://st4.ch", keyed.getBaseUrl());
        MatcherResultST sheetOne = (MatcherResultST) matcher.parseAndMakeResult("ST://PROOFSHEET/01/R4/C5/");
        assertEquals(CodeOrigin.PROOFSHEET, sheetOne.getOrigin());
        // The id "01" parses as the number 1.
        assertEquals(1, sheetOne.getProofsheetId());

        // With proofsheets on, a GS1-style path on a foreign host does not match.
        assertFalse(matcher.parseAndMakeResult("https://example.com/01/12345678901234").getMatches());
    }

    @Test
    public void stMatcherWithoutProofsheetsTakesGs1LinksAndRegularLinks() {
        // The false argument turns proofsheet links off, and GS1 links are then accepted, as the
        // next assertions show.
        STMatcher matcher = new STMatcher(false);
        MatcherResultST gs1 = (MatcherResultST) matcher.parseAndMakeResult("https://brand.example/01/12345678901234?x=1");
        assertTrue(gs1.getMatches());
        assertEquals(CodeOrigin.REGULAR, gs1.getOrigin());
        // The code id of a GS1 link is everything after the host, query included, and its custom
        // key is empty rather than null.
        assertEquals("01/12345678901234?x=1", gs1.getCodeId());
        assertEquals("brand.example", gs1.getHost());
        assertEquals("https://brand.example", gs1.getBaseUrl());
        assertEquals("", gs1.getCustomKey());

        assertEquals(ID, matcher.parseAndMakeResult("http://qr1.ch/" + ID).getCodeId());
        // A /01/ segment after a full ID does not stop the link from matching; the host is still
        // qr1.ch.
        assertEquals("qr1.ch", matcher.parseAndMakeResult("http://qr1.ch/" + ID + "/01/").getHost());
        assertFalse(matcher.parseAndMakeResult("ST://PROOFSHEET/12/R4/C5/").getMatches());
        // An id too short to hold parameters gives a null parameter string.
        assertNull(matcher.parseAndMakeResult("http://qr1.ch/SHORT").getEncodedParamsString());
    }

    @Test
    public void stRegularMatcherReadsOnlyRegularLinks() {
        STRegularMatcher matcher = new STRegularMatcher();
        // The /api/ path on qr2.ch is accepted; this matcher sets no custom key, so the key stays
        // null.
        MatcherResultBase result = matcher.parseAndMakeResult("https://qr2.ch/api/" + ID);
        assertEquals(ID, result.getCodeId());
        assertEquals("08500", result.getEncodedParamsString());
        assertNull(result.getCustomKey());
        MatcherResultBase other = matcher.parseAndMakeResult("https://example.com/" + ID);
        assertFalse(other.getMatches());
        // A non-match reports origin UNKNOWN.
        assertEquals(CodeOrigin.UNKNOWN, other.getOrigin());
    }

    /**
     * Each prefix maps to a regular expression applied to the text after the prefix, together with
     * the group numbers of the code id and the custom key; -1 means the pattern has no key group.
     */
    private static CustomPrefixMatcher brandMatcher() {
        HashMap<String, CustomPrefixMatcher.RegexInfo> prefixes = new HashMap<>();
        prefixes.put("https://brand.example/c/", new CustomPrefixMatcher.RegexInfo("^([A-Z0-9]+)(?:/(\\w+))?$", 1, 2));
        prefixes.put("https://other.example/", new CustomPrefixMatcher.RegexInfo("^x([A-Z0-9]+)$", 1, -1));
        return new CustomPrefixMatcher(prefixes);
    }

    @Test
    public void customPrefixMatcherUsesTheGroupsOfThePrefixFound() {
        CustomPrefixMatcher matcher = brandMatcher();
        MatcherResultST withKey = (MatcherResultST) matcher.parseAndMakeResult("https://brand.example/c/" + ID + "/gold");
        assertTrue(withKey.getMatches());
        assertEquals(ID, withKey.getCodeId());
        assertEquals("08500", withKey.getEncodedParamsString());
        assertEquals("gold", withKey.getCustomKey());
        assertEquals("brand.example", withKey.getHost());
        // Unlike STMatcher, this matcher uses the whole prefix it found as the base URL.
        assertEquals("https://brand.example/c/", withKey.getBaseUrl());

        MatcherResultST noKeyGroup = (MatcherResultST) matcher.parseAndMakeResult("https://other.example/xABC");
        assertEquals("ABC", noKeyGroup.getCodeId());
        assertNull(noKeyGroup.getCustomKey());
        // "ABC" is too short to hold parameters, so the parameter string is null; with key group
        // -1, the key is null too.
        assertNull(noKeyGroup.getEncodedParamsString());

        // parse on an unknown prefix returns a result whose matcher is null, and
        // parseAndMakeResult turns that into a non-match.
        assertNull(matcher.parse("https://nobody.example/ABC").getMatcher());
        assertFalse(matcher.parseAndMakeResult("https://nobody.example/ABC").getMatches());
        // The prefix fits, but the pattern allows only upper-case letters and digits, so the link
        // fails.
        assertFalse(matcher.parseAndMakeResult("https://brand.example/c/lower-case").getMatches());
    }

    @Test
    public void contentMatcherTakesTheFirstMatcherThatFitsOrFallsBack() {
        // Matchers are tried in list order, so the brand prefix is handled by the custom matcher
        // before STMatcher sees it.
        ContentMatcher matcher = new ContentMatcher(Arrays.asList(brandMatcher(), new STMatcher()));
        assertEquals("https://brand.example/c/", ((MatcherResultST) matcher.matchContent("https://brand.example/c/" + ID)).getBaseUrl());
        assertEquals("st4.ch", matcher.matchContent("https://st4.ch/" + ID).getHost());
        MatcherResultBase none = matcher.matchContent("plain text");
        // When nothing fits, the fallback is a plain MatcherResultBase rather than a subclass, and
        // it keeps the input text.
        assertSame(MatcherResultBase.class, none.getClass());
        assertFalse(none.getMatches());
        assertEquals(CodeOrigin.UNKNOWN, none.getOrigin());
        assertEquals("plain text", none.getInput());
    }
}
