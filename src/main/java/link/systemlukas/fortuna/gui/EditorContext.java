package link.systemlukas.fortuna.gui;

import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.crate.CrateRegistry;
import link.systemlukas.fortuna.storage.AuditStore;

/** Dependencies the crate editor GUI needs. */
public record EditorContext(Supplier<Runtime> runtime, CrateRegistry registry, AuditStore audit) {}
