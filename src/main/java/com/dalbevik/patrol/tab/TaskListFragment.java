/*
 * Shows one day's patrol tasks, followed by claimable boards, in a RecyclerView with
 * pull-to-refresh and load-more. Task pages are requested through loadTasks, and the list is then
 * rebuilt from TaskListDao. Once tasks are exhausted, loadBoards pages boards from the server and
 * appends them. A PageState kept per day (keyed by the day's start in seconds) holds the paging
 * position and the fetched boards, so setDay and the task-change broadcast can redraw a day
 * without refetching. Callbacks for a day other than selectedDay only update that day's state and
 * leave the visible list alone.
 */
package com.dalbevik.patrol.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.haibin.calendarview.CalendarLayout;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.model.entity.BoardInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.BoardEditActivity;
import com.dalbevik.patrol.ui.task.BoardShowActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.dalbevik.patrol.ui.task.TaskEditActivity;
import com.dalbevik.patrol.ui.task.TaskShowActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempEditActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Hosts the list and its two row providers. d() reports whether the list is scrolled to its very
 * top.
 */
public class TaskListFragment extends BaseFragment implements CalendarLayout.CalendarScrollView {
	private SwipeRefreshLayout refreshLayout;
	private RefreshView refreshView;
	private RecyclerView recyclerView;

	/**
	 * Single backing list shared by reference with the adapter: task rows first, then board rows.
	 * Every rebuild mutates it in place, so each change must be followed by a notify call on the
	 * adapter.
	 */
	private ArrayList<MultiItemEntity> items = new ArrayList<>();
	private TaskListAdapter adapter;

	/**
	 * Start of the displayed day in epoch seconds. It stays 0 until initView fills it. Async
	 * callbacks compare their own day with it so that late results for a previously shown day are
	 * not drawn.
	 */
	private long selectedDay = 0;
	/**
	 * key-day 当天开始时的时间
	 */
	private LongSparseArray<PageState> pageStates = new LongSparseArray<>();
	/**
	 * Rebuilds the visible day purely from local data: tasks up to pageState.page from TaskListDao
	 * plus the cached boards. No request is made.
	 */
	private BroadcastReceiver taskChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.dalbevik.patrol.test.action.task_change".equals(intent.getAction())) {
				PageState pageState = getPageState(selectedDay);
				items.clear();
				items.addAll(TaskListDao.getTasksByPage(selectedDay, pageState.page));
				items.addAll(pageState.boards);
				adapter.notifyDataSetChanged();
				// Load-more is ended only when there are no more task pages and the last board
				// page came back empty; otherwise the footer stays ready for the next page.
				if(!pageState.canLoadMore && !pageState.hasData) {
					adapter.loadMoreEnd();
				} else {
					adapter.loadMoreComplete();
				}
				if(items.isEmpty()) {
					refreshView.showEmpty();
				} else {
					refreshView.hide();
				}
			}
		}
	};

	/**
	 * Read once in initView. convert compares it with patrol_member_id to decide whether a task's
	 * status button belongs to the current user.
	 */
	private long memberId;

	@Override
	protected int getLayoutId() {
		return R.layout.frag_rv_page;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, which BoardItemProvider.onClick uses for
		// BoardEditActivity. A result with no data intent changes nothing.
		if(data ==null) return;
		switch(requestCode){
			case 1:
				boolean isDelete = data.getBooleanExtra("isDelete", false);
				ArrayList<BoardInfo> boards = getPageState(selectedDay).boards;
				// The probe carries only the returned id, defaulting to 0. It removes the row from
				// both the cached boards and items only insofar as BoardInfo equality compares
				// ids.
				if(isDelete) {
					long id = data.getLongExtra("board_id", 0);
					BoardInfo boardInfo = new BoardInfo();
					boardInfo.id = id;
					boards.remove(boardInfo);
					items.remove(boardInfo);
					adapter.notifyDataSetChanged();
				} else {
					// Edited fields are copied into the existing objects rather than replacing
					// them, so every list holding the same instance sees the change.
					BoardInfo boardInfo = (BoardInfo) data.getSerializableExtra("info");
					int index = items.indexOf(boardInfo);
					if(index>=0){
						MultiItemEntity tempEntity = items.get(index);
						if(tempEntity instanceof BoardInfo) {
							BoardInfo tempInfo = (BoardInfo) tempEntity;
							tempInfo.name = boardInfo.name;
							tempInfo.prescribed_start_stamp = boardInfo.prescribed_start_stamp;
							tempInfo.prescribed_end_stamp = boardInfo.prescribed_end_stamp;
							tempInfo.count = boardInfo.count;
						}
						adapter.notifyDataSetChanged();
					}
					// The cached boards are updated separately, so a later rebuild from
					// pageState.boards (setDay or the broadcast) shows the edit even when the row
					// was not found in items.
					index = boards.indexOf(boardInfo);
					if(index>=0){
						//直接更新源数据
						BoardInfo tempInfo = boards.get(index);
						tempInfo.name = boardInfo.name;
						tempInfo.prescribed_start_stamp = boardInfo.prescribed_start_stamp;
						tempInfo.prescribed_end_stamp = boardInfo.prescribed_end_stamp;
						tempInfo.count = boardInfo.count;
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the fragment. Both calls are skipped when there is no activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalbevik.patrol.test.action.task_change");
		Context activity = getActivity();
		if (activity != null) {
			activity.registerReceiver(taskChangeReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		Context activity = getActivity();
		if (activity != null) {
			activity.unregisterReceiver(taskChangeReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Requests one page of tasks for day. On success the response body is not read; the rows come
	 * from TaskListDao.getTasksByPage with the advanced page number. Example: a page 1 request
	 * sets pageState.page to 2 and then reads tasks for page 2 from the store.
	 */
	private void loadTasks(long day, int page) {
		PatrolApiClient.getInstance().getTaskList(day, page)
						.compose(bindLifecycleAll())
						.subscribe(new BaseSubscriber<HttpResult<ArrayList<TaskInfo>>>() {
							@Override
							public void onNext(HttpResult<ArrayList<TaskInfo>> t) {
								refreshLayout.setRefreshing(false);

								PageState pageState = getPageState(day);
								pageState.page = page + 1;
								// Whether more tasks remain is asked of the local store using the
								// page just requested. lastPage, hasData and the cached boards are
								// reset, so boards start again from page 1 after any task load.
								pageState.canLoadMore = TaskListDao.hasTasksOnDate(day, page);
								pageState.lastPage = 1;
								pageState.hasData = true;

								pageState.boards.clear();
								if(selectedDay == day) {
									refreshView.hide();
									items.clear();
									items.addAll(TaskListDao.getTasksByPage(day, pageState.page));
									adapter.notifyDataSetChanged();
									adapter.loadMoreComplete();
									// When the day has no tasks at all and none remain, boards are
									// requested right away instead of waiting for a load-more
									// event.
									if(items.isEmpty() && !pageState.canLoadMore) {
										loadBoards(selectedDay, 1);
									}
								}
							}

							@Override
							public void onError(Throwable e) {
								super.onError(e);
								refreshLayout.setRefreshing(false);
								if(selectedDay == day) {
									if(page == 1) {
										refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
									} else {
										adapter.loadMoreFail();
									}
								}
							}
						});
	}

	@Override
	public boolean isScrollToTop() {
		// False before initView has found the RecyclerView; otherwise true only at scroll offset
		// 0.
		return recyclerView != null && recyclerView.computeVerticalScrollOffset() == 0;
	}

	@Override
	protected void initView() {
		Bundle arguments = getArguments();
		if(arguments != null) {
			// The day can arrive in the arguments as seconds. Otherwise any value already set by
			// setDay is kept as the default.
			selectedDay = arguments.getLong("daySecond", selectedDay);
		}

		if(selectedDay == 0) {
			// Falls back to today's start. Example: at 14:35:20.123 the hour, minute and second
			// become 0 while the 123 ms remain, and the integer division by 1000 drops them,
			// giving midnight in whole seconds.
			Calendar cd = Calendar.getInstance();
			cd.set(Calendar.HOUR_OF_DAY, 0);
			cd.set(Calendar.MINUTE, 0);
			cd.set(Calendar.SECOND, 0);
			selectedDay = cd.getTimeInMillis() / 1000;
		}

		refreshView = (RefreshView) findCachedView(R.id.refreshView);
		refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
		// Both the empty/failure view and the swipe gesture reload tasks from page 1 for whatever
		// day is selected when they fire.
		SwipeRefreshLayout.OnRefreshListener r = () -> loadTasks(selectedDay, 1);
		refreshView.setOnRefreshListener(r);
		refreshLayout.setOnRefreshListener(r);

		recyclerView = (RecyclerView) findCachedView(R.id.rv);
		recyclerView.addItemDecoration(new RVDivider(context, R.color.gray_light_bg, 5.0F));
		int dp10 = ImageUtils.dpToPx(10);
		recyclerView.setPadding(dp10, 0, dp10, 0);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		memberId = SharedPrefs.getLong("user_member_id");

		adapter = new TaskListAdapter(items);
		// Tasks are paged first while canLoadMore holds; after that boards continue from lastPage.
		// Example: the first task load finds no further tasks, so load-more fetches board page 1,
		// and its success sets lastPage to 2 for the next call.
		adapter.setOnLoadMoreListener(() -> {
			PageState pageState = getPageState(selectedDay);
			if(pageState.canLoadMore)
				loadTasks(selectedDay, pageState.page);
			else
				loadBoards(selectedDay, pageState.lastPage);
		}, recyclerView);
		adapter.setOnItemChildClickListener((adapter, view, position) -> {
			// Ignores a second tap on the same view arriving too soon after the first.
			if(RepeatCallFilter.isRepeatedCall(view)) return;
			MultiItemEntity multiItemEntity = items.get(position);
			if(multiItemEntity instanceof TaskInfo) {
				//任务
				TaskInfo item = (TaskInfo) multiItemEntity;
				// All prescribed stamps are in seconds, so the current time is converted to match.
				long curTime = System.currentTimeMillis() / 1000;
				//点击了开始任务
				if(item.process == 0) {
					// Starting is allowed from the timeout window before the prescribed start
					// until the end. Example: with a start of 09:00 and a timeout of 600 seconds,
					// a tap before 08:50 shows the waiting dialog naming 08:50.
					long st = item.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds();
					if(st > curTime){
						CustomDialog customDialog = new CustomDialog(context);
						customDialog.setMessage(String.format(context.getString(R.string.waiting_task), DateUtils2.formatTime2(st, "HH:mm ")));
						customDialog.setCancelClickListener(() -> true); //只点取消
						customDialog.show();
					}else if(item.prescribed_end_stamp < curTime) {
						// Re-binds the row so convert draws it in its expired look before the
						// dialog appears.
						adapter.notifyItemChanged(position);
						CustomDialog customDialog = new CustomDialog(context);
						customDialog.setTitle(context.getString(R.string.tips));
						customDialog.setMessage(String.format(context.getString(R.string.task_time_exceeded),
										DateUtils2.formatTime2(item.prescribed_end_stamp, " HH:mm ")));
						customDialog.setCancelClickListener(() -> true); //只点取消
						customDialog.show();
					} else {
						// Starting or continuing stores the task id, which convert reads to show
						// "continue", then broadcasts the patrol action and closes the host
						// activity. Other process values do nothing here.
						SharedPrefs.putLong("current_task_id", item.task_id);
						context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_patrol"));
						getActivity().finish();
					}
				} else if(1 == item.process) { //点击继续任务
					if(item.prescribed_end_stamp < curTime) {
						adapter.notifyItemChanged(position);
						CustomDialog customDialog = new CustomDialog(context);
						customDialog.setMessage(
										String.format(context.getString(R.string.task_finish),
										DateUtils2.formatTime2(item.prescribed_end_stamp, " HH:mm ")));
						customDialog.setCancelClickListener(() -> true); //只点取消
						customDialog.show();
					} else {
						//进入继续任务
						SharedPrefs.putLong("current_task_id", item.task_id);
						context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_patrol"));
						getActivity().finish();
					}
				}
			} else if(multiItemEntity instanceof BoardInfo) {
				//巡检面
				BoardInfo board = (BoardInfo) multiItemEntity;
				// A board whose claims equal its count is full and cannot be claimed.
				if(board.count == board.drew_count) {
					//全部被抢光了
					ToastUtils.showToast(context.getString(R.string.task_has_been_received));
					return;
				}
				long curTime = System.currentTimeMillis() / 1000;
				if(board.prescribed_end_stamp < curTime) {
					ToastUtils.showToast(String.format(context.getString(R.string.received_task_time_exceeded),
									DateUtils2.formatTime2(board.prescribed_end_stamp, " HH:mm ")));
				} else {
					BaseDialog receiveTaskDialog = new BaseDialog(context);
					receiveTaskDialog.setContentView(R.layout.layout_board_draw);
					receiveTaskDialog.setClickIds(R.id.tv_draw_start, R.id.tv_draw, R.id.iv_close);
					TextView tvCount = receiveTaskDialog.findViewById(R.id.tv_count);
					int restCount = board.count - board.drew_count;
					tvCount.setText(String.valueOf(restCount));
					// The remaining count turns red when fewer than 3 claims are left or fewer
					// than a third of the total. Example: count 12 and drew 9 leaves 3, and 3 <
					// 12/3 = 4, so it is red; drew 4 leaves 8, shown grey.
					if(restCount < 3 || restCount < board.count / 3)
						tvCount.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
					else
						tvCount.setTextColor(ContextCompat.getColor(context, R.color.text_99));
					// Button clicks in the claim dialog go to ReceiveTaskClickListener, which
					// receives the board, the tap time, the adapter and the row position.
					receiveTaskDialog.setOnClickListener(new ReceiveTaskClickListener(this, board, curTime, adapter, position));
					receiveTaskDialog.show();
				}
			}
		});
		recyclerView.setAdapter(adapter);
		refreshView.onRefresh();
	}

	private PageState getPageState(long day) {
		// Creates and stores a state on first use, so this never returns null. States are kept for
		// every visited day and never removed.
		PageState pageState = pageStates.get(day);
		if(pageState == null) {
			pageState = new PageState();
			pageStates.put(day, pageState);
		}
		return pageState;
	}

	/**
	 * 这个方法不会管当前页是前几页
	 */
	private void loadBoards(long day, int page) {
		// Requests one board page for day. lastPage moves to page + 1 and hasData records whether
		// this page was non-empty, so an empty page ends load-more. Example: page 1 returns 5
		// boards and page 2 returns none, so hasData turns false and lastPage becomes 3.
		PatrolApiClient.getInstance().getBoardList(day, page)
						.compose(bindLifecycleAll())
						.subscribe(new BaseSubscriber<HttpResult<ArrayList<BoardInfo>>>() {
							@Override
							public void onNext(HttpResult<ArrayList<BoardInfo>> t) {
								refreshLayout.setRefreshing(false);

								PageState pageState = getPageState(day);
								pageState.lastPage = page + 1;
								pageState.hasData = !t.data.isEmpty();

								// Only the first page resets the cached boards; later pages
								// accumulate.
								if(page == 1)
									pageState.boards.clear();
								pageState.boards.addAll(t.data);

								if(selectedDay == day) {
									// New boards are appended after whatever rows the current day
									// already shows.
									items.addAll(t.data);
									adapter.notifyDataSetChanged();
									if(items.isEmpty()) {
										refreshView.showEmpty();
									} else {
										refreshView.hide();
									}
									if(pageState.hasData) {
										adapter.loadMoreComplete();
									} else {
										adapter.loadMoreEnd();
									}
								}
							}

							@Override
							public void onError(Throwable e) {
								super.onError(e);
								refreshLayout.setRefreshing(false);
								//查看日子没有改变，才显示失败(防止后加载的先返回)
								if(selectedDay == day) {
									PageState pageState = getPageState(day);
									// The full failure view is used only when one task page has
									// been loaded (page is 2), nothing is shown and it is the first
									// board page that failed, which is the case when boards are
									// requested straight after an empty initial task load. Any
									// other failure marks the footer.
									if(pageState.page == 2 && page == 1 && items.isEmpty()) {
										refreshView.showFailed();
									} else {
										adapter.loadMoreFail();
									}
								}
							}
						});
	}

	public void setDay(long day) {
		// Repeating the same day does nothing. Before the view exists, only selectedDay is stored
		// and initView picks it up.
		if(selectedDay == day) return;
		selectedDay = day;
		//接口前，旧的数据要清空
		if(rootView == null) return;
		items.clear();

		PageState pageState = getPageState(selectedDay);
		//如果还是第一页，直接清数据刷吧
		if(pageState.page == 1) {
			adapter.notifyDataSetChanged();
			refreshView.onRefresh();
			return;
		}
		// A visited day is redrawn from the store and the cached boards, with the same end-of-list
		// rules as the broadcast receiver.
		items.addAll(TaskListDao.getTasksByPage(day, pageState.page));
		items.addAll(pageState.boards);
		adapter.notifyDataSetChanged();
		if(!pageState.canLoadMore && !pageState.hasData) {
			adapter.loadMoreEnd();
		} else {
			adapter.loadMoreComplete();
		}
		if(items.isEmpty()) {
			refreshView.showEmpty();
		} else {
			refreshView.hide();
		}
	}

	/**
	 * Draws and handles task rows. Rows whose getItemType returns 0 are routed here.
	 */
	class TaskItemProvider extends BaseItemProvider<MultiItemEntity, BaseViewHolder> {

		@Override
		public int viewType() {
			return 0;
		}

		@Override
		public int layout() {
			return R.layout.rv_item_task;
		}

		@Override
		public void convert(BaseViewHolder helper, MultiItemEntity item, int position) {
			TaskInfo bean = (TaskInfo) item;
			ImageView ivHead = helper.getView(R.id.iv_avatar);
			TextView tvName = helper.getView(R.id.tv_member_name);
			TextView tvTime = helper.getView(R.id.tv_time);
			final TextView tvAttention = helper.getView(R.id.tv_exception);
			TextView tvContent = helper.getView(R.id.tv_name);
			final RoundTextView tvStatus = helper.getView(R.id.tv_status);
			// View holders are reused, so the status view's click is registered only once.
			// Registering it routes status taps to the item-child listener set in initView.
			if(!helper.getChildClickViewIds().contains(R.id.tv_status)) {
				helper.addOnClickListener(R.id.tv_status);
			}

			ImageUtils.loadRelativeImage(ivHead, bean.patrol_member.avatar);
			tvName.setText(bean.patrol_member.name);
			tvTime.setText(DateUtils2.formatTime2(bean.prescribed_start_stamp, "HH:mm") +
							DateUtils2.formatTime2(bean.prescribed_end_stamp, "-HH:mm"));
			tvContent.setText(bean.name);
			if(bean.order > 1)
				tvContent.append(String.format(context.getString(R.string.times_d), bean.order));
			tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_enable));

			long time = System.currentTimeMillis() / 1000;
			// Reset on every bind because recycled views keep their old state; only the states
			// that can act make it clickable again.
			tvStatus.setClickable(false);
			RoundViewDelegate rDelegate = tvStatus.getDelegate();
			if(memberId == bean.patrol_member_id) {
				long taskId = SharedPrefs.getLong("current_task_id");
				if(bean.process == 0) {
					//自己 点击开始任务   新状态
					if(bean.prescribed_end_stamp < time) {
						tvStatus.setText(context.getString(R.string.not_start));
						tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
						rDelegate.setBackgroundColor(-1);
					} else if(taskId ==bean.task_id) {
						tvStatus.setClickable(true);
						tvStatus.setText(context.getString(R.string.continue_task));
						tvStatus.setTextColor(Color.WHITE);
						rDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.task_status_continue));
					} else {
						tvStatus.setClickable(true);
						// Before the start window the button reads "not started" but stays
						// clickable, so a tap shows the waiting dialog.
						if(time < bean.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds()) {
							tvStatus.setText(context.getString(R.string.not_start));
							tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
							rDelegate.setBackgroundColor(-1);
						} else {
							//未开始  可点击
							tvStatus.setText(context.getString(R.string.start_task));
							tvStatus.setTextColor(Color.WHITE);
							rDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.task_status_start_on));
						}
					}
				} else if(1 == bean.process) {
					//自己 点击继续任务(跳转到巡检页)  新状态
					if(bean.prescribed_end_stamp < time) {
						tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_99));
						tvStatus.setText(context.getString(R.string.have_finished));
						tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
						rDelegate.setBackgroundColor(-1);
					} else {
						tvStatus.setClickable(true);
						tvStatus.setText(context.getString(R.string.continue_task));
						tvStatus.setTextColor(Color.WHITE);
						rDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.task_status_continue));
					}
				} else {
					//自己 已结束   旧状态
					tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_99));
					tvStatus.setText(context.getString(R.string.have_finished));
					tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
					rDelegate.setBackgroundColor(-1);
				}
			} else {
				// Other members' tasks always get a grey, non-clickable status; only the text
				// varies.
				tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
				rDelegate.setBackgroundColor(-1);
				//其他人 点击继续任务(跳转到它的详情)  新状态
				if(bean.process == 0) {
					tvStatus.setText(context.getString(R.string.not_start));
				} else if(1 == bean.process) {
					if(bean.prescribed_end_stamp < time) {
						tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_99));
						tvStatus.setText(context.getString(R.string.have_finished));
					} else {
						tvStatus.setText(context.getString(R.string.processing_));
					}
				} else {
					tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_99));
					tvStatus.setText(context.getString(R.string.have_finished));
				}
			}
			//是否是过期的漏检
			boolean isOver = bean.prescribed_end_stamp < time || bean.process == 4;
			boolean omissive = bean.omissive == 1 && isOver;
			tvAttention.setVisibility(View.VISIBLE);
			if(bean.abnormal == 1 && omissive) {
				tvAttention.setText(context.getString(R.string.exp_miss_point));
			} else if(bean.abnormal == 1) {
				tvAttention.setText(context.getString(R.string.exception) + "：");
			} else if(omissive) {
				tvAttention.setText(context.getString(R.string.miss_inspection) + "：");
			} else {
				tvAttention.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(BaseViewHolder helper, MultiItemEntity item, int position) {
			// Row tap, filtered against repeats by position. An unstarted task whose end has not
			// passed opens an editor (guests get a read-only view after fetching detail); any
			// other task opens its detail. Types other than 1 and 5 do nothing.
			if(RepeatCallFilter.isRepeatedCall(position)) return;
			TaskInfo task = (TaskInfo) item;
			if(task.process == 0 && (task.prescribed_end_stamp >= System.currentTimeMillis() / 1000)) {
				if(task.type == 1) {
					if(PatrolUtils.isGuestRole()) {
						loadingDialog.show(context.getString(R.string.getting_detail));
						PatrolApiClient.getInstance().getTaskDetail(task.task_id)
										.compose(bindLifecycleAll())
										.subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>(loadingDialog) {
											@Override
											public void onNext(HttpResult<TaskInfo> t) {
												Intent taskView = new Intent(context, TaskShowActivity.class);
												// The screen receives the stored task with status
												// looked up by the fetched id, not the response
												// object itself.
												taskView.putExtra("info", TaskDao.getTaskWithStatus(t.data.task_id));
												startActivity(taskView);
											}
										});
					} else {
						Intent taskEdit = new Intent(context, TaskEditActivity.class);
						taskEdit.putExtra("task_id", task.task_id);
						startActivity(taskEdit);
					}
				} else if(task.type == 5) {
					Intent taskEdit = new Intent(context, TaskTempEditActivity.class);
					taskEdit.putExtra("task_id", task.task_id);
					startActivity(taskEdit);
				}
			} else {
				MobclickAgent.onEvent(context, "check_person_task");
				if(task.type == 1) {
					Intent intent = new Intent(context, TaskDetailActivity.class);
					intent.putExtra("info", task);
					startActivity(intent);
				} else if(task.type == 5) {
					Intent intent = new Intent(context, TaskTempDetailActivity.class);
					intent.putExtra("info", task);
					startActivity(intent);
				}
			}
		}

		@Override
		public boolean onLongClick(BaseViewHolder helper, MultiItemEntity item, int position) {
			return false;
		}
	}

	/**
	 * Draws and handles board rows, for entities whose getItemType returns 1.
	 */
	class BoardItemProvider extends BaseItemProvider<MultiItemEntity, BaseViewHolder> {

		@Override
		public int viewType() {
			return 1;
		}

		@Override
		public int layout() {
			return R.layout.rv_item_board;
		}

		@Override
		public void convert(BaseViewHolder helper, MultiItemEntity item, int position) {
			BoardInfo bean = (BoardInfo) item;
			TextView tvName = helper.getView(R.id.tv_name);
			TextView tvTime = helper.getView(R.id.tv_time);
			RoundTextView tvStatus = helper.getView(R.id.tv_status);
			if(!helper.getChildClickViewIds().contains(R.id.tv_status)) {
				helper.addOnClickListener(R.id.tv_status);
			}

			tvName.setText(bean.name);
			tvTime.setText(DateUtils2.formatTime2(bean.prescribed_start_stamp, "HH:mm-") +
							DateUtils2.formatTime2(bean.prescribed_end_stamp, "HH:mm"));
			RoundViewDelegate delegate = tvStatus.getDelegate();
			//可领取、规定结束时间还没到
			if(bean.drew_count < bean.count && bean.prescribed_end_stamp >= System.currentTimeMillis() / 1000) {
				tvName.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
				tvStatus.setText(context.getString(R.string.receive_task));
				tvStatus.setTextColor(Color.WHITE);
				delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.board_status_on));
			} else {
				tvName.setTextColor(ContextCompat.getColor(context, R.color.text_99));
				tvStatus.setText(context.getString(R.string.have_finished));
				tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_99));
				delegate.setBackgroundColor(-1);
			}
		}

		@Override
		public void onClick(BaseViewHolder helper, MultiItemEntity item, int position) {
			if(RepeatCallFilter.isRepeatedCall(position)) return;
			BoardInfo task = (BoardInfo) item;
			// Guests fetch the board and open a read-only view. Others open the editor with
			// request code 1, whose result is applied in onActivityResult.
			if(PatrolUtils.isGuestRole()) {
				loadingDialog.show(context.getString(R.string.getting_detail));
				PatrolApiClient.getInstance().getBoardDetail(task.id)
								.compose(bindLifecycleAll())
								.subscribe(new ErrorToastSubscriber<HttpResult<BoardInfo>>(loadingDialog) {
									@Override
									public void onNext(HttpResult<BoardInfo> t) {
										Intent intent = new Intent(context, BoardShowActivity.class);
										intent.putExtra("info", t.data);
										startActivity(intent);
									}
								});
			} else {
				Intent intent = new Intent(context, BoardEditActivity.class);
				intent.putExtra("board_id", task.id);
				startActivityForResult(intent, 1);
			}
		}

		@Override
		public boolean onLongClick(BaseViewHolder helper, MultiItemEntity item, int position) {
			return false;
		}
	}

	/**
	 * Dispatches each entity to the provider whose viewType equals the entity's getItemType.
	 */
	class TaskListAdapter extends MultipleItemRvAdapter<MultiItemEntity, BaseViewHolder> {

		public TaskListAdapter(@Nullable List<MultiItemEntity> data) {
			super(data);
			// Called after super so that the providers from registerItemProvider are registered
			// before the adapter is used.
			finishInitialize();
		}

		@Override
		protected int getViewType(MultiItemEntity entity) {
			return entity.getItemType();
		}

		@Override
		public void registerItemProvider() {
			mProviderDelegate.registerProvider(new TaskItemProvider());
			mProviderDelegate.registerProvider(new BoardItemProvider());
		}
	}

	/**
	 * Paging memory for one day. page is the next task page to request, and 1 means the day was
	 * never loaded. canLoadMore says whether tasks remain. lastPage is the next board page.
	 * hasData is whether the last board page was non-empty. boards holds every board fetched so
	 * far.
	 */
	private class PageState {
		int page = 1;
		boolean canLoadMore = true;
		int lastPage = 1;
		boolean hasData = true;
		ArrayList<BoardInfo> boards = new ArrayList<>();
	}
}
