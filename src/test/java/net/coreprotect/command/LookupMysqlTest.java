package net.coreprotect.command;

/**
 * Runs the shared lookup tests on MySQL under their own prefix.
 */
class LookupMysqlTest extends LookupJobs {

    @Override
    String engine() {
        return "mysql";
    }

    @Override
    String prefix() {
        return "hd3_";
    }
}
