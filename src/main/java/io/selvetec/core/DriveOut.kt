package io.selvetec.core

import java.io.IOException

/** Drive's session ran out and the user must sign in again. */
class DriveOut : IOException("Sign in again.")
