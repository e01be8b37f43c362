package com.syrira.syriraSDK.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrira.syriraSDK.utils.json.annotation.JsonKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonMapperTest {

    enum Kind {SCRATCH, QUEST}

    static class Money {
        int amount;
        String currency;
    }

    /** A map keyed by locale, the way loyalty texts and image urls come. */
    static class ByLocale<T> extends HashMap<String, T> {
    }

    static class Base<T> {
        T reward;
    }

    static class Offer extends Base<Money> {
        @JsonKey("_id")
        private String id;
        long expires;
        boolean active;
        Kind kind;
        Money price;
        List<Money> prices;
        ByLocale<String> title;
        ByLocale<List<?>> urls;
        Map<String, Integer> counts;
        String untouched = "default";
    }

    abstract static class Asset {
    }

    static class Holder {
        Asset asset;
    }

    @Test
    public void mapsNestedListAndMapFieldsByKeyOrName() throws Exception {
        Offer offer = JsonMapper.fromJson(Offer.class, new JSONObject("{\"_id\":\"o1\",\"id\":\"ignored\","
                + "\"expires\":1700000000000,\"active\":\"true\",\"kind\":\"QUEST\",\"untouched\":null,"
                + "\"reward\":{\"amount\":5},\"price\":{\"amount\":\"3\",\"currency\":\"USD\"},"
                + "\"prices\":[{\"amount\":1},{\"amount\":2}],\"title\":{\"en\":\"Hi\",\"fr\":\"Salut\"},"
                + "\"urls\":{\"en\":[\"a.png\",\"b.png\"]},\"counts\":{\"x\":4},\"unknown\":1}"));

        assertEquals("o1", offer.id);
        assertEquals(1700000000000L, offer.expires);
        assertTrue(offer.active);
        assertEquals(Kind.QUEST, offer.kind);
        assertEquals("default", offer.untouched);
        assertEquals(5, offer.reward.amount);
        assertEquals(3, offer.price.amount);
        assertEquals("USD", offer.price.currency);
        assertEquals(2, offer.prices.get(1).amount);
        assertEquals("Salut", offer.title.get("fr"));
        assertEquals(Arrays.asList("a.png", "b.png"), offer.urls.get("en"));
        assertEquals(Integer.valueOf(4), offer.counts.get("x"));
        assertNull(JsonMapper.fromJson(Offer.class, null));
    }

    @Test
    public void inputThatDoesNotFitThrowsModelParseException() throws Exception {
        String[] bad = {"{\"expires\":\"soon\"}", "{\"prices\":{\"amount\":1}}", "{\"price\":[1]}",
                "{\"kind\":\"LOTTERY\"}", "{\"title\":\"Hi\"}", "{\"price\":{\"currency\":{}}}"};
        for (String json : bad) {
            try {
                JsonMapper.fromJson(Offer.class, new JSONObject(json));
                fail(json);
            } catch (ModelParseException expected) {
                // next
            }
        }
        try {
            JsonMapper.fromJson(Holder.class, new JSONObject("{\"asset\":{}}"));
            fail("abstract class built");
        } catch (ModelParseException expected) {
            // an abstract model type cannot be built from JSON alone
        }
    }
}
