/*
 * Exposes a token as a BehaviorSubject, which replays the latest value, plus a setter.
 */
package app.identity.store;

import io.reactivex.subjects.BehaviorSubject;

import org.jetbrains.annotations.NotNull;

public interface TokenHolder {
    @NotNull
    BehaviorSubject<String> getTokenSubject();

    void setToken(@NotNull String token);
}
