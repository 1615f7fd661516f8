package net.coreprotect.command;

/**
 * Runs the shared lookup tests on PostgreSQL under their own prefix.
 */
class LookupPostgresTest extends LookupJobs {

    @Override
    String engine() {
        return "postgresql";
    }

    @Override
    String prefix() {
        return "hd2_";
    }
}
