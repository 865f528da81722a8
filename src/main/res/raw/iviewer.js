// script page runtime
