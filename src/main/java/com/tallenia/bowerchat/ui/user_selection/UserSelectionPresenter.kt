package com.tallenia.bowerchat.ui.user_selection

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.BowerDatabase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class UserSelectionPresenter(view: UserSelectionView) : BasePresenter<UserSelectionView>(view) {

    @Inject
    lateinit var database: BowerDatabase

    /**
     * The preselected users are read before this returns, so the adapters built next see them;
     * the selection is handed over once the screen is built.
     */
    fun getSelectedUsers(jids: ArrayList<String>) {
        val users = runBlocking(Dispatchers.IO) { database.userDao().getUsersByJidsSync(jids) }
        view.setPredefinedUsers(users)
        GlobalScope.launch(Dispatchers.Main) { view.onSelectedUsersFetched(users.toMutableList()) }
    }
}
