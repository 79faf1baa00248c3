package io.dalvinia.core;

import android.os.Handler;

import io.dalvinia.core.model.AppUser;
import io.dalvinia.core.utils.DateFormatter;
import io.dalvinia.core.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to the current user instance.
 */
public final class User {

    private Handler handler;

    private static User currentUser = null;

    private AppUser pendingAppUser;

    private AppUser syncedAppUser;

    /**
     * Polls every second until the service provides a user, then folds pending changes into it.
     */
    private final Runnable syncUserRunnable = new Runnable() {
        @Override
        public void run() {
            SessionController controller = DalviNia.getController();
            AppUser newSyncedAppUser = controller != null ? controller.getUser() : null;
            if (newSyncedAppUser == null) {
                // Retries while DalviNia is not initialized, the service is unbound or no user
                // has been fetched.
                User.this.handler.postDelayed(User.this.syncUserRunnable, 1000);
            } else {

                synchronized (User.class) {
                    // Drops a retry that may already be queued, so this runnable stops here.
                    User.this.handler.removeCallbacks(User.this.syncUserRunnable);
                    syncedAppUser = newSyncedAppUser;
                }

                User.this.syncProfile();
            }
        }
    };

    /**
     * Changes made before sync are collected in pendingAppUser until a synced user exists.
     */
    private User() {
        this.pendingAppUser = new AppUser();
        this.syncedAppUser = null;
        this.handler = new Handler();
    }

    /**
     * Returns the current {@link io.dalvinia.core.User} instance.
     *
     * @return the current {@link io.dalvinia.core.User} instance.
     */
    public static User getCurrentUser() {
        synchronized (User.class) {
            if (User.currentUser == null) {
                User.currentUser = new User();
            }

            return User.currentUser;
        }
    }

    /**
     * Set an optional email for the current {@link io.dalvinia.core.User}.
     *
     * @param email an optional email for the current {@link io.dalvinia.core.User}.
     */
    public void setEmail(String email) {
        if (!StringUtils.areEqual(this.pendingAppUser.getEmail(), email)) {
            this.pendingAppUser.setEmail(email);
            this.pendingAppUser.setModified(true);

            this.syncProfile();
        }
    }

    /**
     * Set an optional first name for the current {@link io.dalvinia.core.User}.
     *
     * @param firstName an optional first name for the current {@link io.dalvinia.core.User}.
     */
    public void setFirstName(String firstName) {
        if (!StringUtils.areEqual(this.pendingAppUser.getGivenName(), firstName)) {
            this.pendingAppUser.setGivenName(firstName);
            this.pendingAppUser.setModified(true);

            this.syncProfile();
        }
    }

    /**
     * Set an optional last name for the current {@link io.dalvinia.core.User}.
     *
     * @param lastName an optional last name for the current {@link io.dalvinia.core.User}.
     */
    public void setLastName(String lastName) {
        if (!StringUtils.areEqual(this.pendingAppUser.getSurname(), lastName)) {
            this.pendingAppUser.setSurname(lastName);
            this.pendingAppUser.setModified(true);

            this.syncProfile();
        }
    }

    /**
     * Set an optional signed up date for the current {@link io.dalvinia.core.User}.
     *
     * @param signedUpDate an optional signed up date for the current {@link io.dalvinia.core.User}.
     */
    public void setSignedUpAt(Date signedUpDate) {
        String dateString;

        // Null clears the value; other dates are stored in DateFormatter's string form.
        if (signedUpDate == null) {
            dateString = null;
        } else {
            dateString = DateFormatter.format(signedUpDate);
        }

        if (!StringUtils.areEqual(this.pendingAppUser.getSignedUpAt(), dateString)) {
            this.pendingAppUser.setSignedUpAt(dateString);
            this.pendingAppUser.setModified(true);

            this.syncProfile();
        }
    }

    /**
     * Add a set of key-value pairs to the properties dictionary of the current {@link io.dalvinia.core.User}.
     * <p>
     * The dictionary only supports the following types: <code>null</code>, <code>String</code>, <code>Boolean</code>, <code>Integer</code>, <code>Long</code>, <code>Float</code>, <code>Double</code> and <code>Date</code>.
     * Every other type is transformed into a <code>String</code> automatically.
     *
     * @param properties a set of key-value pairs to add to the properties dictionary of the current {@link io.dalvinia.core.User}
     */
    public void addProperties(Map<String, Object> properties) {
        Map<String, Object> pendingProperties = this.pendingAppUser.getProperties();

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object newObject;
            String key = entry.getKey();

            // Keys longer than 100 characters are skipped without notice.
            if (key.length() > 100) {
                continue;
            }

            if (entry.getValue() == null) {
                newObject = null;
            } else if (entry.getValue() instanceof Boolean ||
                    entry.getValue() instanceof Integer ||
                    entry.getValue() instanceof Long ||
                    entry.getValue() instanceof Float ||
                    entry.getValue() instanceof Double) {

                newObject = entry.getValue();
            } else if (entry.getValue() instanceof Date) {
                // Dates are stored as strings, so they sync in the same format as signedUpAt.
                newObject = DateFormatter.format((Date) entry.getValue());
            } else {
                String newStringObject = entry.getValue().toString();

                // Long values are cut to their first 800 characters.
                if (newStringObject.length() > 800) {
                    newStringObject = newStringObject.substring(0, 800);
                }

                newObject = newStringObject;
            }

            boolean changed;
            if (newObject == null) {
                // A null value is kept as an entry so the merge can remove the key from the synced
                // user.
                Object oldObject = pendingProperties.put(key, null);

                changed = oldObject != null;
            } else {
                Object oldObject = pendingProperties.put(key, newObject);

                changed = oldObject == null || !newObject.equals(oldObject);
            }

            if (changed) {
                this.pendingAppUser.setModified(true);
            }
        }

        // Syncs even when nothing changed, which can trigger a refresh.
        this.syncProfile();
    }

    /**
     * Until the controller and a synced user exist, sync is retried later rather than dropped.
     */
    private void syncProfile() {
        SessionController controller = DalviNia.getController();

        if (null == controller || this.syncedAppUser == null) {

            this.scheduleSync();
            return;
        }

        this.mergeIntoServer();
        controller.refreshSession();
    }

    /**
     * A pending null means unchanged, so clearing a field never reaches the synced user.
     */
    private boolean differs(String newValue, String oldValue) {
        return newValue != null && !StringUtils.areEqual(newValue, oldValue);
    }

    /**
     * Moves each changed field into the synced user and then clears the pending copy, so it is
     * applied only once.
     */
    private void mergeIntoServer() {

        if (differs(this.pendingAppUser.getEmail(), this.syncedAppUser.getEmail())) {
            this.syncedAppUser.setEmail(this.pendingAppUser.getEmail());
            this.syncedAppUser.setModified(true);
            this.pendingAppUser.setEmail(null);
        }

        if (differs(this.pendingAppUser.getGivenName(), this.syncedAppUser.getGivenName())) {
            this.syncedAppUser.setGivenName(this.pendingAppUser.getGivenName());
            this.syncedAppUser.setModified(true);
            this.pendingAppUser.setGivenName(null);
        }

        if (differs(this.pendingAppUser.getSurname(), this.syncedAppUser.getSurname())) {
            this.syncedAppUser.setSurname(this.pendingAppUser.getSurname());
            this.syncedAppUser.setModified(true);
            this.pendingAppUser.setSurname(null);
        }

        if (differs(this.pendingAppUser.getSignedUpAt(), this.syncedAppUser.getSignedUpAt())) {
            this.syncedAppUser.setSignedUpAt(this.pendingAppUser.getSignedUpAt());
            this.syncedAppUser.setModified(true);
            this.pendingAppUser.setSignedUpAt(null);
        }

        if (!this.pendingAppUser.getProperties().isEmpty()) {
            this.mergeProperties();
        }

        this.pendingAppUser.setModified(false);
    }

    private void mergeProperties() {
        Map<String, Object> syncedProperties = this.syncedAppUser.getProperties();

        // Copied before clearing so entries added during the merge are not lost.
        Map<String, Object> pendingProperties = new HashMap<>(this.pendingAppUser.getProperties());
        this.pendingAppUser.getProperties().clear();

        for (Map.Entry<String, Object> entry : pendingProperties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A null marks the key for removal; it is flagged as modified only if something was
            // there.
            if (value == null) {
                Object oldValue = syncedProperties.remove(key);

                if (oldValue != null) {
                    this.syncedAppUser.setModified(true);
                }
            } else {
                Object oldValue = syncedProperties.get(key);

                if (oldValue == null || !oldValue.equals(value)) {
                    syncedProperties.put(key, value);
                    this.syncedAppUser.setModified(true);
                }
            }
        }
    }

    private void scheduleSync() {
        if (this.handler != null) {
            // Keeps at most one retry pending; repeated calls push it back one second.
            this.handler.removeCallbacks(this.syncUserRunnable);
            this.handler.postDelayed(this.syncUserRunnable, 1000);
        }
    }
}
