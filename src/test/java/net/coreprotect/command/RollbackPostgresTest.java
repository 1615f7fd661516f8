package net.coreprotect.command;

/** The rollback jobs on postgresql. */
class RollbackPostgresTest extends RollbackJobs {

    @Override
    String engine() {
        return "postgresql";
    }

    @Override
    String prefix() {
        return "he1_";
    }
}
