package net.galbenia.web.opensocial.base;

import java.io.Serializable;

import org.eclipse.core.runtime.Assert;

/**
 * SecureToken captures the context information for a gadget fetch/render:
 * the container, the module id, the viewer and the viewer's friend.
 */

public final class SecureToken implements Serializable {

    // Fields

    static final long serialVersionUID = 1L;

    /**
     * The container that is rendering the gadget
     */
    volatile String container;

    /**
     * The content-id of the gadget in the container's store
     */
    volatile String moduleId;

    /**
     * uuid of the viewer
     */
    volatile String viewer;

    /**
     * uuid of the viewer's friend when rendering a person-picker of some kind
     */
    volatile String friendId;

    /**
     * All four parts must be non-null, because hashCode and equals dereference them without
     * checks.
     */
    public SecureToken(String viewerId, String container, String moduleId, String friendId) {
        Assert.isNotNull(viewerId);
        Assert.isNotNull(container);
        Assert.isNotNull(moduleId);
        Assert.isNotNull(friendId);
        this.viewer = viewerId;
        this.moduleId = moduleId;
        this.container = container;
        this.friendId = friendId;
    }

    @Override
    public int hashCode() {
        // XOR of the four hashes. Equal tokens always hash equally, but swapping two values, such
        // as viewer and friendId, gives the same hash too.
        return viewer.hashCode() ^ moduleId.hashCode()
                ^ container.hashCode() ^ friendId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so it is never equal.
        if (o instanceof SecureToken) {
            if (o == this)
                // fast path
                return true;

            SecureToken st = (SecureToken) o;
            return viewer.equals(st.viewer)
                    && moduleId.equals(st.moduleId) && container.equals(st.container)
                    && friendId.equals(st.friendId);
        }
        return false;
    }

    public String getContainer() {
        return container;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getViewer() {
        return viewer;
    }

    public String getFriendId() {
        return friendId;
    }

}
