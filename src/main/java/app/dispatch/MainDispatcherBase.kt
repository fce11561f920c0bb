package app.dispatch

import d6.h0_2
import d6.j1_2

sealed class MainDispatcherBase : j1_2(), h0_2
