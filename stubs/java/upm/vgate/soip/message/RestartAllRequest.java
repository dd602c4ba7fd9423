package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RESTART_ALL_REQUEST, takes every port
 * down and up again.
 */
public class RestartAllRequest extends SoipRequest {
}
