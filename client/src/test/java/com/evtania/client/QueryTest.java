/*
 * Runs filter queries against a shared cache that is filled once for all tests. It holds five
 * Fruit objects with annotated attributes under keys 1 to 5 and a Crate under key 6, and another
 * cache holds a sixth Fruit under key 7. The keys helper queries with Fruit.class, so only Fruit
 * entries of this cache can match, and it collects the results into a set. The remaining tests
 * build their own caches for tags, replaced values, char attributes and unsupported attribute
 * types. One more test checks IndexValue serialization directly on object streams.
 */
package com.evtania.client;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheException;
import com.evtania.client.caching.query.CacheObjectAttribute;
import com.evtania.client.caching.query.CacheObjectAttributeException;
import com.evtania.client.caching.query.ClassStructureParsingException;
import com.evtania.client.caching.query.Filter;
import com.evtania.client.caching.query.TaggableObject;
import com.evtania.client.messaging.messages.IndexValue;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import static com.evtania.client.caching.query.FilterFactory.and;
import static com.evtania.client.caching.query.FilterFactory.contains;
import static com.evtania.client.caching.query.FilterFactory.equal;
import static com.evtania.client.caching.query.FilterFactory.greaterThan;
import static com.evtania.client.caching.query.FilterFactory.hasAllTags;
import static com.evtania.client.caching.query.FilterFactory.hasAnyTags;
import static com.evtania.client.caching.query.FilterFactory.isContained;
import static com.evtania.client.caching.query.FilterFactory.lessOrEqual;
import static com.evtania.client.caching.query.FilterFactory.lessThan;
import static com.evtania.client.caching.query.FilterFactory.not;
import static com.evtania.client.caching.query.FilterFactory.notEqual;
import static com.evtania.client.caching.query.FilterFactory.or;
import static com.evtania.client.caching.query.FilterFactory.propertiesEqual;
import static com.evtania.client.caching.query.FilterFactory.propertiesLessThan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QueryTest {

    /**
     * The annotated getters are the attributes that filters name: "name", "weight", "limit" and
     * "price".
     */
    public static class Fruit implements Serializable {
        private final String name;
        private final int weight;
        private final int limit;
        private final double price;

        Fruit(String name, int weight, int limit, double price) {
            this.name = name;
            this.weight = weight;
            this.limit = limit;
            this.price = price;
        }

        @CacheObjectAttribute
        public String getName() {
            return name;
        }

        @CacheObjectAttribute
        public int getWeight() {
            return weight;
        }

        @CacheObjectAttribute
        public int getLimit() {
            return limit;
        }

        @CacheObjectAttribute
        public double getPrice() {
            return price;
        }
    }

    // Another class with a same-named attribute: the type signature keeps it out of Fruit queries.
    public static class Crate implements Serializable {
        @CacheObjectAttribute
        public String getName() {
            return "apple";
        }
    }

    /**
     * Tags are set through the inherited addTags and are matched by hasAllTags and hasAnyTags.
     */
    public static class Box extends TaggableObject {
    }

    /**
     * An attribute declared as Object makes add fail with a CacheObjectAttributeException caused
     * by ClassStructureParsingException.
     */
    public static class Basket implements Serializable {
        @CacheObjectAttribute
        public Object getContents() {
            return "eggs";
        }
    }

    /**
     * A char attribute, matched by equal with a char value.
     */
    public static class Grade implements Serializable {
        private final char letter;

        Grade(char letter) {
            this.letter = letter;
        }

        @CacheObjectAttribute
        public char getLetter() {
            return letter;
        }
    }

    private static GridServer server;
    private static GridConnection connection;
    private static Cache<Integer, Object> store;

    @BeforeAll
    static void fill() throws Exception {
        server = GridServer.start(0);
        connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
        store = new CacheBuilder<Integer, Object>(connection, "fruits", Integer.class).build();
        store.add(1, new Fruit("apple", 150, 200, 1.5));
        store.add(2, new Fruit("banana", 120, 100, 0.5));
        store.add(3, new Fruit("cherry", 10, 10, 4.0));
        store.add(4, new Fruit("pineapple", 900, 1000, 3.0));
        store.add(5, new Fruit("grape", 5, 2, 2.0));
        store.add(6, new Crate());
        Cache<Integer, Object> other = new CacheBuilder<Integer, Object>(connection, "vegetables", Integer.class).build();
        // Carrot would match several filters, such as weight not over 100, but it sits in another
        // cache and must never show up in store's results.
        other.add(7, new Fruit("carrot", 60, 80, 0.3));
    }

    @AfterAll
    static void stop() throws GridConnectException {
        GridConnection.clearExistingConnections();
        server.close();
    }

    /**
     * Passing Fruit.class keeps key 6 out of the results, even when a filter on name "apple" would
     * match the Crate.
     */
    private static Set<Integer> keys(Filter filter) throws CacheException {
        return set(store.queryKeys(filter, Fruit.class));
    }

    /**
     * The results are copied into a set so that comparisons ignore order.
     */
    private static <T> Set<T> set(Iterable<T> items) {
        Set<T> set = new HashSet<>();
        items.forEach(set::add);
        return set;
    }

    @Test
    void equality() throws CacheException {
        assertEquals(Set.of(1), keys(equal("name", "apple")));
        // Every Fruit except banana matches, and the Crate is never included.
        assertEquals(Set.of(1, 3, 4, 5), keys(notEqual("name", "banana")));
    }

    @Test
    void ordering() throws CacheException {
        // Weights 150, 120 and 900 exceed 100, which gives keys 1, 2 and 4.
        assertEquals(Set.of(1, 2, 4), keys(greaterThan("weight", 100)));
        // Prices 1.5, 0.5 and 2.0 qualify, and grape's 2.0 counts because the bound is inclusive.
        assertEquals(Set.of(1, 2, 5), keys(lessOrEqual("price", 2.0)));
    }

    @Test
    void stringContains() throws CacheException {
        // contains finds names containing "apple", which are apple and pineapple.
        assertEquals(Set.of(1, 4), keys(contains("name", "apple")));
        // isContained finds names found inside "grapefruit", which leaves only grape.
        assertEquals(Set.of(5), keys(isContained("name", "grapefruit")));
    }

    @Test
    void twoProperties() throws CacheException {
        // 150 < 200 and 900 < 1000 hold; banana (120 > 100), cherry (10 = 10) and grape (5 > 2)
        // fail.
        assertEquals(Set.of(1, 4), keys(propertiesLessThan("weight", "limit")));
        // Only cherry has weight equal to limit, at 10.
        assertEquals(Set.of(3), keys(propertiesEqual("weight", "limit")));
    }

    @Test
    void andOrNot() throws CacheException {
        // Pineapple is over 100 but costs 3.0, so only apple and banana pass both tests.
        assertEquals(Set.of(1, 2), keys(and(greaterThan("weight", 100), lessThan("price", 2.0))));
        assertEquals(Set.of(3, 5), keys(or(equal("name", "cherry"), equal("name", "grape"))));
        // Negation still covers only Fruit entries here, so the Crate and carrot are absent.
        assertEquals(Set.of(3, 5), keys(not(greaterThan("weight", 100))));
    }

    @Test
    void queryObjectsReturnsTheValues() throws CacheException {
        Set<String> names = new HashSet<>();
        // Prices above 2.5 are cherry at 4.0 and pineapple at 3.0; the cast holds because only
        // Fruit objects are returned.
        for (Object fruit : store.queryObjects(greaterThan("price", 2.5), Fruit.class)) {
            names.add(((Fruit) fruit).getName());
        }
        assertEquals(Set.of("cherry", "pineapple"), names);
    }

    @Test
    void countAndAllKeysStayInTheCache() throws CacheException {
        // No type is given here, so the Crate counts too and the total is 6; key 7 lives in
        // another cache, and key 8's add throws.
        assertEquals(6, store.queryObjectCount());
        assertEquals(Set.of(1, 2, 3, 4, 5, 6), set(store.retrieveAllKeys()));
    }

    @Test
    void replacedValueIsNotFoundByItsOldProperties() throws CacheException {
        // A separate cache is used so the update does not change store's contents.
        Cache<Integer, Object> shelf = new CacheBuilder<Integer, Object>(connection, "shelf", Integer.class).build();
        shelf.add(1, new Fruit("kiwi", 80, 90, 1.0));
        // After the update the value is a String, so no Fruit entry under key 1 remains to match.
        shelf.update(1, "kiwi");
        assertEquals(Set.of(), set(shelf.queryKeys(equal("name", "kiwi"), Fruit.class)));
    }

    @Test
    void tagsAreFoundFromEveryConnection() throws Exception {
        Cache<Integer, Box> boxes = new CacheBuilder<Integer, Box>(connection, "boxes", Integer.class).build();
        Box red = new Box();
        // red carries red and round, blue carries blue and round, so "round" matches both and
        // "square" matches neither.
        red.addTags("red", "round");
        Box blue = new Box();
        blue.addTags("blue", "round");
        boxes.add(1, red);
        boxes.add(2, blue);

        assertEquals(Set.of(1, 2), set(boxes.queryKeys(hasAllTags("round"), Box.class)));
        assertEquals(Set.of(1), set(boxes.queryKeys(hasAllTags("red", "round"), Box.class)));
        assertEquals(Set.of(), set(boxes.queryKeys(hasAllTags("red", "square"), Box.class)));

        // A different connection string gives a second connection to the same cache name, which
        // shows that tags written through the first connection are found through this one.
        GridConnection second = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort() + ";maxPoolSize=1");
        Cache<Integer, Box> sameBoxes = new CacheBuilder<Integer, Box>(second, "boxes", Integer.class).build();
        // Only blue carries either blue or green.
        assertEquals(Set.of(2), set(sameBoxes.queryKeys(hasAnyTags("blue", "green"), Box.class)));
        assertEquals(Set.of(1, 2), set(sameBoxes.queryKeys(hasAnyTags("red", "blue"), Box.class)));
    }

    @Test
    void unsupportedAttributeTypeIsRefused() {
        // Key 8 is refused, so store still holds six entries.
        CacheObjectAttributeException e = assertThrows(CacheObjectAttributeException.class, () -> store.add(8, new Basket()));
        assertInstanceOf(ClassStructureParsingException.class, e.getCause());
    }

    @Test
    void charactersAreQueriedByTheirCode() throws CacheException {
        Cache<Integer, Grade> grades = new CacheBuilder<Integer, Grade>(connection, "grades", Integer.class).build();
        grades.add(1, new Grade('A'));
        grades.add(2, new Grade('a'));
        grades.add(3, new Grade('#'));
        grades.add(4, new Grade('$'));
        // 'A' (65) and 'a' (97) have different codes, so only key 1 matches.
        assertEquals(Set.of(1), set(grades.queryKeys(equal("letter", 'A'), Grade.class)));
        // '#' (35) and '$' (36) have adjacent codes, yet only key 3 matches.
        assertEquals(Set.of(3), set(grades.queryKeys(equal("letter", '#'), Grade.class)));
    }

    @Test
    void indexValueIsReadWholeAcrossStreamBlocks() throws Exception {
        IndexValue value = new IndexValue("apple");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Its 32 bytes start 2 bytes before the stream's 1024-byte data block ends.
            out.write(new byte[1020]);
            // writeExternal writes the value into the block-data stream straight after the filler.
            value.writeExternal(out);
            out.writeInt(7);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Skips the filler so the next read starts where the value begins.
            in.readFully(new byte[1020]);
            // deserialize must read the value whole across the block boundary to be equal to the
            // original.
            assertEquals(value, IndexValue.deserialize(in));
            // Reading 7 next shows that deserialize consumed exactly the value's bytes.
            assertEquals(7, in.readInt());
        }
    }
}
