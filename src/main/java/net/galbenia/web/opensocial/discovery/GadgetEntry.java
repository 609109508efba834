package net.galbenia.web.opensocial.discovery;

import net.galbenia.ajax.internal.util.CacheableOperation;

/**
 * Holds the cacheable content of a single gadget.
 */
public class GadgetEntry {
    /**
     * Raw type, so getData returns it unchecked as a CacheableOperation of StringBuffer.
     */
    CacheableOperation data;

    public GadgetEntry(CacheableOperation data) {
        this.data = data;
    }

    public CacheableOperation<StringBuffer> getData() {
        return data;
    }
}
