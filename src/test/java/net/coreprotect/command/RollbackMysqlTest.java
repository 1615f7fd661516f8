package net.coreprotect.command;

/** The rollback jobs on mysql. */
class RollbackMysqlTest extends RollbackJobs {

    @Override
    String engine() {
        return "mysql";
    }

    @Override
    String prefix() {
        return "he2_";
    }
}
