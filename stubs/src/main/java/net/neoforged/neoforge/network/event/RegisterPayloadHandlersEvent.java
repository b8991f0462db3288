// Stand-in for NeoForge's RegisterPayloadHandlersEvent (not the real loader): hands out registrars and keeps what they record.
package net.neoforged.neoforge.network.event;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.ArrayList;
import java.util.List;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    private final List<PayloadRegistrar.Registration> registrations = new ArrayList<>();

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version, registrations); }

    public List<PayloadRegistrar.Registration> getRegistrations() { return registrations; }
}
