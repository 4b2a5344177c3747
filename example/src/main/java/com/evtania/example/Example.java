/*
 * Connects with the string in args[0], builds a Cache named "example" with String keys and Product
 * values, then runs a fixed sequence of calls, passing each CacheResponse to print, which shows
 * the status and the value if there is one. The update must reuse the lock token returned by the
 * earlier readAndLock. Product exposes getPrice as a query attribute so the price filter can find
 * it. Any exception, including a missing args[0], prints its message and exits with status 1.
 */
package com.evtania.example;

import com.evtania.client.GridConnection;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheResponse;
import com.evtania.client.caching.query.CacheObjectAttribute;
import com.evtania.client.caching.query.FilterFactory;

import java.io.Serializable;

/**
 * Connects to the grid given by the connection string (e.g. "bootstrapGateways=127.0.0.1:7710"), stores, reads,
 * locks, queries and removes objects in a cache, and prints what came back.
 */
public class Example {

    public static class Product implements Serializable {
        private final String name;
        private final int price;

        public Product(String name, int price) {
            this.name = name;
            this.price = price;
        }

        /**
         * The filter at the query step names this method by the string "getPrice", so renaming it
         * breaks that query without a compile error.
         */
        @CacheObjectAttribute
        public int getPrice() {
            return price;
        }

        @Override
        public String toString() {
            // Used both by print and by the query loop to show a product, e.g. "apple at 4".
            return name + " at " + price;
        }
    }

    public static void main(String[] args) {
        try {
            GridConnection connection = GridConnection.connect(args[0]);
            Cache<String, Product> cache = new CacheBuilder<String, Product>(connection, "example", String.class).build();

            print("add apple", cache.add("apple", new Product("apple", 3)));
            print("add pear", cache.add("pear", new Product("pear", 5)));
            print("read apple", cache.read("apple"));

            // The response is kept because its lock token is what updateAndUnlock needs to release
            // the lock taken here.
            CacheResponse<String, Product> locked = cache.readAndLock("apple");
            print("readAndLock apple", locked);
            print("updateAndUnlock apple", cache.updateAndUnlock("apple", new Product("apple", 4), locked.getLockToken()));

            // Apple has just been updated to 4 and pear was added at 5, so both prices are above
            // 3.
            for (Product product : cache.queryObjects(FilterFactory.greaterThan("getPrice", 3), Product.class)) {
                System.out.println("query price > 3: " + product);
            }

            print("remove pear", cache.remove("pear"));
            // Pear was removed just before this read, so this line shows the status for a missing
            // key, and print leaves out the value if it is null.
            print("read pear", cache.read("pear"));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void print(String what, CacheResponse<String, Product> response) {
        // The value part, ", " plus the product, is added only when getValue is not null.
        System.out.println(what + ": " + response.getStatus() + (response.getValue() != null ? ", " + response.getValue() : ""));
    }
}
