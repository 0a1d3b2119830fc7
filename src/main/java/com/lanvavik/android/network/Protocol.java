/*
 * Builds server request URLs by joining the API host with the path each ProtocolService constant
 * returns from toString(). Most paths end in "?" or already carry query parameters. Many constants
 * share portal_appBaseQuery.jspx and differ only in their project and modul parameters.
 * DEFAULT_IMAGE_HOST is the API host plus the app path; WriteOpinionFragment prefixes returned
 * image paths with it. Both hosts are static, non-final fields read at call time, so reassigning
 * one changes every URL built afterwards.
 */
package com.lanvavik.android.network;

public class Protocol {
	/**
	 * Read by generateUrl on each call, so a new value takes effect for the next request built.
	 */
	public static String DEFAULT_API_SERVICE_HOST = "http://203.0.113.10:8088";

	/**
	 * Matches the API host followed by the "/app4friendv2" prefix used in every service path
	 * below.
	 */
	public static String DEFAULT_IMAGE_HOST = "http://203.0.113.10:8088/app4friendv2";

	/** 获取请求地址 */
	public static String generateUrl(ProtocolService type) {
		// For USER_LOGIN this yields the API host followed by
		// "/app4friendv2/member_getLogin.jspx?".
		String url = String.format("%s%s", DEFAULT_API_SERVICE_HOST, type.toString());
		return url;
	}

	/**
	 * Each constant overrides toString() to return its path, but name() still returns the constant
	 * name. Callers compare constants by identity, as WriteOpinionFragment does with ==.
	 */
	public static enum ProtocolService {
		USER_LOGIN {
			@Override
			public String toString() {
				return "/app4friendv2/member_getLogin.jspx?";
			}
		},
		USER_REGIST {
			@Override
			public String toString() {
				return "/app4friendv2/member_add.jspx?";
			}
		},
		SEND_CAPTCHA {
			@Override
			public String toString() {
				return "/app4friendv2/member_SendMsg.jspx?";
			}
		},
		RESET_PASSWORD {
			@Override
			public String toString() {
				return "/app4friendv2/member_changePwd.jspx?";
			}
		},
		/**
		 * Unlike the bare "?" endpoints, this path already carries project and modul parameters,
		 * so anything added to it must start with "&".
		 */
		GET_MY_FRIENDS {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=FRIEND&modul=selFriend";
			}
		},
		GET_NEARBY_FRIENDS {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=FRIEND&modul=selFJ";
			}
		},
		// 获取用户信息
		GET_FRIEND_INFO {
			@Override
			public String toString() {
				return "/app4friendv2/member_getMemberList.jspx?";
			}
		},
		// 我的日程
		GET_MY_CALENDAR {
			@Override
			public String toString() {
				return "/app4friendv2/act_getActByDate.jspx?";
			}
		},
		GET_LATEST_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getMyTypeAct.jspx?";
			}
		},
		GET_MY_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getMyAct.jspx?";
			}
		},
		GET_FRIENDS_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getMyFriendsActs.jspx?";
			}
		},
		GET_NEARBY_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getfj.jspx?";
			}
		},
		GET_TIME_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getfjByAct.jspx?";
			}
		},
		GET_SUBJECT_ACTIONS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getyourAct.jspx?";
			}
		},
		PUBLISH_ACTION {
			@Override
			public String toString() {
				return "/app4friendv2/act_addAct.jspx?";
			}
		},
		GET_ACTION_DETAILS {
			@Override
			public String toString() {
				return "/app4friendv2/act_getMyAct_id.jspx?";
			}
		},
		GET_ACTION_MESSAGES {
			@Override
			public String toString() {
				return "/app4friendv2/guestBook_getGBListByActID.jspx?";
			}
		},
		ACTION_WRITE_MESSAGE {
			@Override
			public String toString() {
				return "/app4friendv2/guestBook_add.jspx?";
			}
		},
		ACTION_APPLY_JOIN {
			@Override
			public String toString() {
				return "/app4friendv2/orderform_addOrderform.jspx?";
			}
		},
		ACTION_APPLY_LEAVE {
			@Override
			public String toString() {
				return "/app4friendv2/orderform_delOrderform.jspx?";
			}
		},
		CHECH_USER_JOINED {
			@Override
			public String toString() {
				return "/app4friendv2/orderform_getOrderByOrderUser.jspx?";
			}
		},
		ACTION_ORDER_PEOPLES {
			@Override
			public String toString() {
				return "/app4friendv2/orderform_getMyOrderformByActId.jspx?";
			}
		},
		ACTION_AGREE_REJECT {
			@Override
			public String toString() {
				return "/app4friendv2/act_agreeAct.jspx?";
			}
		},
		/**
		 * The only path here with no trailing "?" or query string.
		 */
		ACTION_ADD_IMAGE {
			@Override
			public String toString() {
				return "/app4friendv2/act_addAct_image.jspx";
			}
		},
		USER_UPDATE_PROFILE {
			@Override
			public String toString() {
				return "/app4friendv2/member_upMember.jspx?";
			}
		},
		USER_ADD_FRIEND {
			@Override
			public String toString() {
				return "/app4friendv2/friend_addFriend.jspx?";
			}
		},
		USER_DELETE_FRIEND {
			@Override
			public String toString() {
				return "/app4friendv2/friend_delFriend.jspx?";
			}
		},
		FRIEND_AGREE_ADD {
			@Override
			public String toString() {
				return "/app4friendv2/friend_agreeFriend.jspx?";
			}
		},
		FRIEND_PUSH_MESSAGE {
			@Override
			public String toString() {
				return "/app4friendv2/pushNotific_push.jspx?";
			}
		},
		/**
		 * Same endpoint as the other portal_appBaseQuery services but with no project or modul, so
		 * nothing in the URL selects an operation here.
		 */
		SUBMIT_FEEDBACK {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?";
			}
		},
		MUTUAL_FRIENDS {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=FRIEND&modul=selShareFriendDetail";
			}
		},
		/**
		 * Selects only a project, with no modul.
		 */
		REPORT_ACTION {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=REPORTMAN";
			}
		},
		UPDATE_RONG_CLOUD_TOKEN {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=CHARTOKEN";
			}
		},
		/**
		 * This constant and the three after it share project=COFFEESAY and differ only in modul.
		 */
		GET_ALL_OPINIONS {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=COFFEESAY&modul=listAllCoffeeSay";
			}
		},
		GET_OPINION_REMARKS {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=COFFEESAY&modul=listCoffeePin";
			}
		},
		WRITE_OPINION_COMMENT {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=COFFEESAY&modul=insertCoffeePin";
			}
		},
		/**
		 * Posted by WriteOpinionFragment.submitOpinion, whose response is read as a
		 * FeedBackEntity.
		 */
		WRITE_OPINION {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=COFFEESAY&modul=insertCoffeeSay";
			}
		},
		OPINION_ADD_ZAN {
			@Override
			public String toString() {
				return "/app4friendv2/portal_appBaseQuery.jspx?project=COFFEESAY&modul=insertCoffeeZan";
			}
		}
	}
}
