package app.jaldanix.parent

import android.app.Application

/** Binds and initialises Push at process start. */
class ParentApp : Application() {
  override fun onCreate() {
    super.onCreate()
    // Runs once per process, before any activity or job starts; bind is called before init.
    Push.bind(this)
    Push.init(this)
  }
}
