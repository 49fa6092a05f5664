/*
 * Exercises group chats end to end: the group list, the new-group form with its recommended
 * members and tag picker, and the chat a group opens. Screens hand data back by activity result,
 * which pick passes to the form by hand, and lists fill only after their requests return, so each
 * step waits through Circle.loaded or Backend.await. The last test builds the tag adapter directly
 * to check its five-tag limit against a list it is given.
 */
package com.priderel.app.circle;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Model.Group;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.CircleGroupActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.adapter.SelectLableAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.Tag;
import com.priderel.app.infox.myview.TagListView;
import com.priderel.app.infox.myview.TagView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/**
 * Group chats: the list (CircleGroupActivity, started directly: the circle page's 群聊 says 建设中), a new group with
 * tags and members (LaunchGroupChatActivity, SelectLableActivity), and its chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GroupChatTest {
	@Test
	public void aNewGroupIsListedAndOpensItsChat() throws Exception {
		// A fresh member has joined no groups, so the new group must be first in the list only
		// because its maker joins it.
		Circle.signedInPage("group1");
		Activity launch = launch(groups());
		ListView members = Circle.loaded(launch.findViewById(R.id.membersRecommendedListview));
		((CheckBox) Circle.row(members, 0).findViewById(R.id.choosePerson)).performClick();
		// The ticked member's uid is read back from the same row so the server's member list can
		// be checked against it.
		String invited = ((TextView) Circle.row(members, 0).findViewById(R.id.tv_uid)).getText().toString();
		Activity select = tags(launch);
		// tag(select, row, index) picks by tag group and position, so 0,0 is the first tag of the
		// first group.
		tag(select, 0, 0).performClick(); // 小麦
		tag(select, 1, 2).performClick(); // 农机
		pick(launch, select);
		// Chosen tag titles are joined with commas in the order they were picked.
		assertEquals("小麦,农机", App.text(launch, R.id.tv_tags));

		((EditText) launch.findViewById(R.id.et_group_name)).setText("麦田农机互助群");
		create(launch);
		// The form finishes once the server accepts the group.
		Backend.await("the group", launch::isFinishing);
		assertEquals("申请创建成功，请等待审核", ShadowToast.getTextOfLatestToast());
		Group g = null;
		for (Group x : Backend.server().state().groups.values()) {
			// Scans the server's groups for the one with the new title.
			g = x.title.equals("麦田农机互助群") ? x : g;
		}
		// The owner comes first in the member list, followed by the invited member.
		assertEquals(asList(g.owner, invited), new ArrayList<String>(g.members));
		// The server stores tag ids, not titles: 小麦 and 农机 arrive as "1" and "13".
		assertEquals(asList("1", "13"), new ArrayList<String>(g.tags));

		// listed first and joined (its maker may use it while it waits for approval); it opens its chat
		Activity groups = groups();
		TextView first = Circle.row(Circle.loaded(groups.findViewById(R.id.groupList)), 0).findViewById(R.id.GroupName);
		assertEquals("麦田农机互助群", first.getText().toString());
		((android.view.View) first.getParent()).performClick();
		Activity chat = App.next(groups);
		// The chat is opened by a URI whose last path segment is "group" and whose targetId is the
		// group's rid.
		assertEquals(asList("group", g.rid), asList(chat.getIntent().getData().getLastPathSegment(),
				chat.getIntent().getData().getQueryParameter("targetId")));
		assertEquals("麦田农机互助群", App.text(chat, R.id.groupName));
	}

	@Test
	public void refusalsAndLimits() throws Exception {
		Activity groups = groups(); // signed out: making a group asks to sign in
		groups.findViewById(R.id.rl_create_group_chat).performClick();
		// Signed out, making a group asks for the login screen.
		assertEquals(LoginActivity.class.getName(), Circle.started());

		String mobile = Backend.newMember("group2");
		App.signIn(mobile, "group2");
		groups = groups();
		// For a new member, the first listed group is one not joined, so the tap only shows a
		// toast.
		Circle.row(Circle.loaded(groups.findViewById(R.id.groupList)), 0).performClick(); // not joined
		assertEquals("尚未加入此群", ShadowToast.getTextOfLatestToast());
		assertNull(Circle.started());

		Activity launch = launch(groups); // each 换一批 brings other members
		List<String> before = App.texts(Circle.loaded(Circle.list(launch)));
		Circle.tap(launch, R.id.btn_load_recommed_member);
		// Each 换一批 loads a different batch, so the rows must change from those recorded before the
		// tap.
		Backend.await("other members", () -> !before.equals(App.texts(Circle.list(launch))));

		Activity select = tags(launch); // five tags at most
		for (int i = 0; i < 6; i++) {
			// i/4 and i%4 walk the tag grid: i from 0 to 3 covers the first group, then i=4 and
			// i=5 are the second group's tags 0 and 1, the sixth tag.
			tag(select, i / 4, i % 4).performClick();
		}
		assertEquals("最多选5个标签", ShadowToast.getTextOfLatestToast());
		// The refused sixth tag stays unchecked.
		assertFalse(tag(select, 1, 1).isChecked());
		pick(launch, select);
		assertEquals("小麦,玉米,蔬菜,果树,病虫害防治", App.text(launch, R.id.tv_tags));
		Backend.offline(() -> { // no tag list comes: confirming keeps the tags
			launch.findViewById(R.id.chooseGroupLable).performClick();
			// With the backend offline the picker gets no tag list; confirming it hands back the
			// form's tags unchanged.
			pick(launch, App.next(launch));
		});
		assertEquals("小麦,玉米,蔬菜,果树,病虫害防治", App.text(launch, R.id.tv_tags));

		int count = Backend.server().state().groups.size(); // no name: refused, nothing made
		create(launch);
		// An empty name is refused by the server, so the check waits for the toast.
		Backend.await("the refusal", () -> "群名称为1到20个字".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(launch.isFinishing());
		assertEquals(count, Backend.server().state().groups.size());
	}

	@Test
	public void aTagUntickedAfterItsRowIsBoundAgainIsDroppedAndGivenTagsCountTowardsFive() throws Exception {
		Circle.signedInPage("group3");
		Activity launch = launch(groups());
		Activity select = tags(launch);
		tag(select, 0, 0).performClick(); // 小麦
		tag(select, 1, 2).performClick(); // 农机
		ListView list = select.findViewById(R.id.lableListview);
		// Calling getView with the existing row as convertView binds it again, as the list does
		// when recycling rows on scroll.
		list.getAdapter().getView(0, Circle.row(list, 0), list); // the row bound again, as after scrolling
		// Unticking after the rebind must still remove 小麦 from the chosen tags.
		tag(select, 0, 0).performClick(); // 小麦 off
		pick(launch, select);
		assertEquals("农机", App.text(launch, R.id.tv_tags));

		// a picker given five chosen tags takes no sixth, and drops a given one that is unticked
		List<Tag> chosen = new ArrayList<Tag>(asList(new Tag("1", "小麦"), new Tag("2", "玉米"), new Tag("3", "蔬菜"),
				new Tag("4", "果树"), new Tag("11", "病虫害防治")));
		// The adapter is built directly with one tag group, 话题, holding ids 11 and 12, and a
		// chosen list already five long that includes 11.
		TagListView row = (TagListView) new SelectLableAdapter(launch, new JSONArray(
				"[{title:'话题',sub:[{id:'11',title:'病虫害防治'},{id:'12',title:'科学施肥'}]}]"), chosen)
				.getView(0, null, list).findViewById(R.id.mTagListView);
		// Child 1 is 科学施肥, a sixth tag, so it is refused, and the given list stays at five.
		row.getChildAt(1).performClick();
		assertEquals("最多选5个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(5, chosen.size());
		// Child 0 is 病虫害防治, shown ticked because it is in the given list; unticking it drops that
		// list to four, so the adapter edits the list it was handed.
		row.getChildAt(0).performClick();
		assertEquals(4, chosen.size());
	}

	private static Activity groups() throws Exception {
		// The list is opened directly because the circle page's 群聊 entry only shows 建设中.
		return App.open(new Intent(RuntimeEnvironment.getApplication(), CircleGroupActivity.class));
	}

	private static Activity launch(Activity groups) throws Exception {
		groups.findViewById(R.id.rl_create_group_chat).performClick();
		return App.next(groups);
	}

	private static Activity tags(Activity launch) throws Exception {
		launch.findViewById(R.id.chooseGroupLable).performClick();
		Activity select = App.next(launch);
		// The tag list comes from a request, so the picker is returned only once its rows are
		// loaded.
		Circle.loaded(select.findViewById(R.id.lableListview));
		return select;
	}

	/**
	 * The form's create action is the right-hand text of its title bar.
	 */
	private static void create(Activity launch) {
		((ActivityTitle) launch.findViewById(R.id.launchGroupChatActivityTitle)).rightText.performClick();
	}

	/** Tag `index` of group `row` in the tag picker. */
	private static TagView tag(Activity select, int row, int index) {
		ListView list = select.findViewById(R.id.lableListview);
		// Each tag row's TagListView holds its TagViews in display order.
		return (TagView) ((TagListView) Circle.row(list, row).findViewById(R.id.mTagListView)).getChildAt(index);
	}

	/** Confirms the tag picker and hands its result back to the group form. */
	private static void pick(Activity launch, Activity select) {
		// 确定 sets the picker's result, which Robolectric records on the picker.
		select.findViewById(R.id.id_sure).performClick();
		// Passing the intent that started the picker lets Robolectric find the request code the
		// form used, so the form's onActivityResult gets the picker's result.
		shadowOf(launch).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}
}
