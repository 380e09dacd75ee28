/*
 * Stand-in for the host platform's native bridge, libprinter_remote_component: an empty shared
 * library, so that MainApp.run() can load it outside the host. The pom builds it into
 * target/native before the tests.
 */
